/*
 * When the hide animation ends, marks the header HIDDEN and starts any animation queued meanwhile.
 */
package com.seldezo.ui

import android.view.animation.Animation

class StickyHeaderHideListener(private val header: StickyHeaderLayout) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        header.state = StickyHeaderLayout.HeaderState.HIDDEN
        if (header.pendingAnimation == null) return

        header.headerView?.startAnimation(header.pendingAnimation)
        // The queue is cleared even when there is no header view, so a queued animation runs at
        // most once.
        header.pendingAnimation = null
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
