/*
 * Slides a child of the controller's sliding layout in from the left. Index 0 shows child 1, and
 * index 1 shows child 2 in SHARE mode or child 3 otherwise. Nothing happens while the layout is
 * null.
 */
package com.seldezo.ui

class PanelRunnable(val index: Int, val owner: Any) : Runnable {

    override fun run() {
        val l = SlidingFrameLayout.Side.LEFT
        // owner must be a DetailsHistoryController; any other type throws ClassCastException here.
        val owner1 = owner as DetailsHistoryController
        when (index) {
            0 -> {
                if (owner1.slidingLayout != null) {
                    val layout = owner.slidingLayout
                    if (layout != null) {
                        layout.animateChild(1, true, l, null)
                    }
                }
            }
            1 -> {
                var id = 3
                if ((owner1.mode == DetailsHistoryController.ActionMode.SHARE)) {
                    id = 2
                }
                if (owner1.slidingLayout != null) {
                    val layout = owner.slidingLayout
                    if (layout != null) {
                        layout.animateChild(id, true, l, null)
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
