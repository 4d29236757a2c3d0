/*
 * Tells touch-driven list movement apart from other scrolling by sharing one flag between a
 * gesture listener and a list scroll listener. Gesture flings and scrolls set the flag. Each list
 * scroll event goes to onFlingScrolled or onScrolled depending on it, and the idle state clears it
 * and reports onScrollIdle. The flag only means something if the same instance receives both the
 * gesture events and the list's scroll events.
 */
package com.seldezo.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.AbsListView

class FlingAwareScrollListener : GestureDetector.SimpleOnGestureListener, AbsListView.OnScrollListener {

    // Set by touch flings and scrolls, cleared when the list becomes idle
    private var flinging = false

    private val callback: Callback

    constructor(callback: Callback) {
        this.callback = callback
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        flinging = true
        return super.onFling(e1, e2, velocityX, velocityY)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        flinging = true
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (flinging) {
            callback.onFlingScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount)
        }
        else {
            callback.onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount)
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        // State 0 is AbsListView's SCROLL_STATE_IDLE. Only idle resets the flag, so the
        // touch-scroll and fling states keep it set.
        if (scrollState == 0) {
            flinging = false
            callback.onScrollIdle()
        }
    }

    /**
     * Scroll callback.
     */
    interface Callback {
        fun onFlingScrolled(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)
        fun onScrolled(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)
        fun onScrollIdle()
    }
}
