/*
 * Swaps two views during an animation: the optional view becomes visible when the animation
 * starts, and the other is hidden when it ends. Repeat and cancel callbacks do nothing themselves.
 */
package com.seldezo.ui

import android.animation.Animator
import android.view.View

class VisibilityAnimatorListener(private val hideView: View, private val showView : View?) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        hideView.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        showView?.visibility = View.VISIBLE
    }
}
