/*
 * Turns a press into repeated clicks: on down it clicks at once, marks the view pressed and
 * schedules a runnable after the initial delay, which then clicks and reschedules itself every
 * repeat interval while a view is pressed. Up, cancel or outside clears the pressed view and
 * removes callbacks posted under that view as token.
 */
package com.vanniktech.emoji.listeners;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatListener implements View.OnTouchListener {

    final Handler handler = new Handler();

    final long repeatInterval;
    final android.view.View.OnClickListener clickListener;
    View pressedView;
    // Clicks again and reschedules itself as long as a view is pressed.
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedView != null) {
                handler.removeCallbacksAndMessages(pressedView);
                // Timing uses uptime; with a 500 ms delay and 100 ms interval, a held view clicks
                // at 0, 500, 600 and 700 ms.
                handler.postAtTime(this, pressedView, SystemClock.uptimeMillis() + repeatInterval);
                clickListener.onClick(pressedView);
            }
        }
    };
    private final long initialDelay;

    public RepeatListener(final long initialDelay, final long repeatInterval, final android.view.View.OnClickListener clickListener) {
        // Zero is allowed; only negative values are rejected.
        if (initialDelay < 0 || repeatInterval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final android.view.View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(repeatRunnable);
                handler.postAtTime(repeatRunnable, pressedView, SystemClock.uptimeMillis() + initialDelay);
                pressedView = view;
                pressedView.setPressed(true);
                clickListener.onClick(view);
                // Returning true consumes the down event, so the later up or cancel events reach
                // this listener.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handler.removeCallbacksAndMessages(pressedView);
                pressedView.setPressed(false);
                // Clearing the field makes a repeat that is still queued end without clicking,
                // because run checks for null.
                pressedView = null;
                return true;
            default:
                break;
        }

        return false;
    }
}
