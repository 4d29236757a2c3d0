/*
 * Marks the sticky header SHOWN when its animation ends; start and repeat events are ignored.
 */
package com.seldezo.ui

import android.view.animation.Animation

class StickyHeaderShowListener(private val header: StickyHeaderLayout) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        header.state = StickyHeaderLayout.HeaderState.SHOWN
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
