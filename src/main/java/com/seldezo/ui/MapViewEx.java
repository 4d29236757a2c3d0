/*
 * Extends the Maps MapView to report single taps, double taps, long presses and the first layout
 * to one MapEventListener set through setEvents. Touches pass through a GestureDetector created on
 * attach; when the listener claims a gesture, the map gets a cancel instead.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * Map view that reports taps, long presses and its first layout to a listener.
 */
public class MapViewEx extends MapView {

    /**
     * Receives notification when the view layout is performed and
     * when certain map interactions happen.
     */
    interface MapEventListener {
        boolean onTap(float x, float y, boolean doubleTap);
        boolean onLongPress2(float x, float y);
        void onFirstLayout();
    }

    private boolean laidOut;
    private GestureDetector gestureDetector;
    private MapEventListener listener;

    public MapViewEx(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A gesture consumed by the listener is cancelled for the map.
        GestureDetector detector = this.gestureDetector;
        // onLongPress returns nothing, so long presses never cancel the map's own gesture.
        if (detector != null && detector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean isLaidOut() {
        return laidOut;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Until the first attach the detector is null and touches go straight to the map.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return listener != null && listener.onTap(event.getX(), event.getY(), true);
            }
            @Override
            public void onLongPress(MotionEvent event) {
                if (listener != null) {
                    listener.onLongPress2(event.getX(), event.getY());
                }
            }
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return listener != null && listener.onTap(event.getX(), event.getY(), false);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resetting the flag makes onFirstLayout fire again after reattachment.
        super.onDetachedFromWindow();
        laidOut = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Fires only once per attachment; if no listener is set at that moment, that notification
        // is lost.
        if (!this.laidOut) {
            this.laidOut = true;
            if (listener != null) {
                listener.onFirstLayout();
            }
        }
    }

    public void setEvents(MapEventListener listener) {
        this.listener = listener;
    }

    public MapViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
