/*
 * Handles a long press on one history row by ending any seek scrubbing and opening the list's
 * context menu for that row.
 */
package com.seldezo.ui

import android.view.GestureDetector
import android.view.MotionEvent

class ListLongPressListener(val position: Int, val owner: DetailsHistoryController): GestureDetector.SimpleOnGestureListener() {
    /**
     * On long press, show the context menu.
     */
    override fun onLongPress(e: MotionEvent) {
        val list = owner.listView
        if (position < 0 || list == null) {
            return
        }
        // Turns the adapter position into a child index: with one header, position 5 and first
        // visible 3, this gives child 3; an off-screen row yields null.
        val v = list.getChildAt(list.headerViewsCount + position - list.firstVisiblePosition)
        owner.refreshPlayback()
        owner.canShareMore = true
        owner.seekBar?.isSelected = false
        owner.seekBar?.isPressed = false
        owner.isScrubbing = false
        owner.clearPendingScrub()
        owner.resetScrubState()
        if (v != null) {
            list.showContextMenuForChild(v)
        }
    }
}
