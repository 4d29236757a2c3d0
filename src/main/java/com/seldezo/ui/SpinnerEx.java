/*
 * Spinner that can pass touches over a separate "expanded button" view on to that view, and that
 * routes programmatic selection changes through a listener able to veto them. onTouchEvent uses
 * the x position of ACTION_DOWN to decide whether the whole gesture goes to the button, and keeps
 * that choice in expandedTouchActive until UP or CANCEL. When no button is set, or the button does
 * not consume a relayed event, the spinner handles the touch itself.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerEx extends AppCompatSpinner {

    // Event listener.

    public interface SelectionListener {
        /**
         * Returning true cancels the change, so setSelection neither moves the spinner nor calls
         * onSelected.
         */
        boolean onSelecting(SpinnerEx view, int position);
        void onSelected(SpinnerEx view, int position);
    }

    // Safe setEvents.

    public static void setEventsSafe(SpinnerEx view, SelectionListener listener) {
        if (view == null) {
            return;
        }

        view.setEvents(listener);
    }

    // Object.

    public SpinnerEx(Context context) {
        super(context);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops the listener and the button, so both must be set again if the view is
        // attached anew.
        listener = null;
        expandedButton = null;
        expandedTouchActive = false;
        buttonLocation = null;
    }

    // Expanded button.

    private int touchSlop;
    private View expandedButton;
    /**
     * Reused buffer for the button's screen position, created on the first touch after a button is
     * set.
     */
    private int[] buttonLocation;
    /**
     * Set by a relayed ACTION_DOWN and cleared by the gesture's UP or CANCEL; later MOVE, UP and
     * CANCEL events are relayed only while it is set.
     */
    private boolean expandedTouchActive;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View expandedButton = this.expandedButton;
        if (expandedButton != null) {
            int x = (int)event.getRawX();

            if (buttonLocation == null) {
                buttonLocation = new int[2];
            }

            // The location is read again on every event, so the hit test follows a button that
            // moves; only the horizontal span is tested and y is ignored.
            expandedButton.getLocationOnScreen(buttonLocation);

            boolean relay = false;
            boolean handled = false;
            boolean coordinatesOk = true;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                relay = x >= buttonLocation[0] && x < (buttonLocation[0] + expandedButton.getWidth());
                if (relay) {
                    expandedTouchActive = true;
                }
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                relay = expandedTouchActive;
                // Example: with the button at screen x 100, width 50 and slop 8, a move to x 150
                // stays inside [92, 158) and keeps pressing, while x 160 falls outside.
                coordinatesOk = !relay || (x >= (buttonLocation[0] - touchSlop) && x < (buttonLocation[0] + expandedButton.getWidth() + touchSlop));
                if (action == MotionEvent.ACTION_UP) {
                    expandedTouchActive = false;
                }
            }
            else if (action == MotionEvent.ACTION_CANCEL) {
                relay = expandedTouchActive;
                expandedTouchActive = false;
            }

            if (relay) {
                if (coordinatesOk) {
                    // Relayed events are re-aimed at the button's centre, so the button sees them
                    // inside its own bounds whatever the spinner coordinates were.
                    event.setLocation(expandedButton.getWidth() / 2, expandedButton.getHeight() / 2);
                } else {
                    // A point twice the slop above and left of the button's origin puts the finger
                    // clearly outside the button.
                    event.setLocation(-touchSlop * 2, -touchSlop * 2);
                }

                handled = expandedButton.dispatchTouchEvent(event);
            }

            if (handled) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Touch slop is refreshed only for a non-null button; passing null turns relaying off.
     */
    public void setExpandedButton(View expandedButton) {
        if (expandedButton != null) {
            ViewConfiguration vc = ViewConfiguration.get(expandedButton.getContext());
            touchSlop = vc.getScaledTouchSlop();
        }
        this.expandedButton = expandedButton;
    }

    // Events.

    private SelectionListener listener;

    public void setEvents(SelectionListener listener) {
        this.listener = listener;
    }

    // Change selection.

    @Override
    public void setSelection(int position) {
        // With no listener, the position is applied directly.
        SelectionListener listener = this.listener;
        if (listener == null) {
            super.setSelection(position);
            return;
        }

        if (listener.onSelecting(this, position)) {
            return;
        }

        super.setSelection(position);

        // onSelected runs only after the base spinner has applied the position.
        listener.onSelected(this, position);
    }

    /**
     * Applies the position without asking onSelecting, then still reports onSelected to any
     * listener.
     */
    public void setSelectionEx(int position) {
        super.setSelection(position);

        SelectionListener listener = this.listener;
        if (listener != null) {
            listener.onSelected(this, position);
        }
    }
}
