/*
 * Shows or hides one child of a frame by index, either at once or by sliding it in from, or out
 * toward, one edge. hideMode decides whether a hidden child is GONE or INVISIBLE, and duration
 * sets how long the slide takes. A touch listener set from outside can take every touch event
 * before the children see it.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class SlidingFrameLayout extends FrameLayoutEx {
    private int duration = 100;
    private boolean hideMode;
    private OnTouchListener touchListener;

    public SlidingFrameLayout(Context context) {
        this(context, null);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Out-of-range indexes are ignored. Any running slide is dropped first, so the change takes
     * effect at once.
     */
    public void setChildVisible(int index, boolean value) {
        if ((index < 0) || (index >= getChildCount())) {
            return;
        }
        View view = getChildAt(index);
        if (view == null) {
            return;
        }

        view.clearAnimation();
        view.setAnimation(null);
        view.setVisibility(value ? View.VISIBLE : hideMode ? GONE : INVISIBLE);
    }

    public void animateChild(int index, boolean value, Side side, final Runnable completion) {
        if ((index < 0) || (index >= getChildCount())) {
            return;
        }

        View view = getChildAt(index);
        if (view == null) {
            return;
        }

        // A child already in the requested state is left alone, and the completion is not run in
        // that case.
        if ((view.getVisibility() == View.VISIBLE) == value) {
            return;
        }

        Animation a = null;

        switch (side) {
            case NONE:
                break;

            case LEFT:
                // Offsets are in multiples of the child's own width or height. Showing from LEFT
                // starts at -1.0 (one full width to the left) and ends at 0; hiding runs the same
                // path in reverse.
                a = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, value ? -1.0f : 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 0 : -1f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                break;

            case TOP:
                a = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? -1.0f : 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 0 : -1.0f);
                break;

            case RIGHT:
                a = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 1.0f : 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 0 : 1.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                break;

            case BOTTOM:
                a = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 1.0f : 0,
                        TranslateAnimation.RELATIVE_TO_SELF, value ? 0 : 1.0f);
                break;
        }

        if (a != null) {
            a.setInterpolator(new DecelerateInterpolator());
            a.setDuration(duration);
            // With fill-after off, the child does not stay at the end offset; setVisibility below
            // decides its final state.
            a.setFillAfter(false);
            if (completion != null) {
                a.setAnimationListener(new SlidingAnimationListener(this, completion));
            }
        }

        view.setAnimation(a);
        view.setVisibility(value ? View.VISIBLE : hideMode ? GONE : INVISIBLE);

        // NONE creates no animation, so the completion runs at once here instead of from the
        // animation listener.
        if ((a == null) && (completion != null)) {
            completion.run();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the listener returns true, the event is consumed and never reaches the children.
        if ((touchListener != null) && touchListener.onTouch(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped on detach, so it must be set again if the view is attached once
        // more.
        touchListener = null;
    }

    public void setDuration(int value) {
        // Negative values are clamped to 0.
        duration = value < 0 ? 0 : value;
    }

    public void setHideMode(boolean value) {
        hideMode = value;
    }

    public void setDispatchTouchEventListener(OnTouchListener value) {
        touchListener = value;
    }

    public enum Side {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }
}
