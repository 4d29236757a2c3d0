package com.seldezo.ui

import android.view.View

/**
 * Fades views in and out. A view that is shown becomes visible as the fade starts; a view that is
 * hidden is removed from layout when the fade ends.
 */
object VisibilityAnimator {
    private const val DURATION_MS = 200L

    /**
     * Fades view in and, when given, fades hideView out at the same time.
     */
    @JvmStatic
    fun show(view: View, hideView: View?) {
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0f
        }
        view.animate().alpha(1f).setDuration(DURATION_MS)
            .setListener(if (hideView != null) VisibilityAnimatorListener(hideView, view) else VisibilityShowListener(view))
            .start()
        hideView?.animate()?.setListener(null)?.alpha(0f)?.setDuration(DURATION_MS)?.start()
    }

    @JvmStatic
    fun hide(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION_MS).setListener(VisibilityAnimatorListener(view, null)).start()
    }

    private class VisibilityShowListener(private val view: View) : android.animation.AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: android.animation.Animator) {
            view.visibility = View.VISIBLE
        }
    }
}
