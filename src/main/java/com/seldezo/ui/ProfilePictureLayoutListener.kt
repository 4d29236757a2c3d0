/*
 * Resizes a profile picture after its scroll view changes size. onSizeChanged compares the touch
 * and visible bounds, records the touch bounds, hides the scroll view and posts a
 * ProfilePictureResizeTask. That task makes the picture square, sized from the large or small
 * dimension, and then shows the scroll view again.
 */
package com.seldezo.ui

import android.view.View
import com.lanrinex.pocid.R
import kotlin.math.min

class ProfilePictureLayoutListener(
    private val presenter: ContactViewBinder.ViewBoundsProvider,
    private val scrollView: ScrollViewEx,
    private val imageView: View,
    private val large: Boolean
) : ScrollViewEx.SizeChangedListener {
    override fun onSizeChanged(width: Int, height: Int) {
        val prevVisibleBounds = presenter.getTouchBounds()
        // Equal bounds mean nothing changed, so no resize is queued.
        if (prevVisibleBounds == presenter.getVisibleBounds()) return
        presenter.setBounds(prevVisibleBounds!!)
        scrollView.visibility = View.INVISIBLE
        SeldezoBaseApplication.getInstance().submitDelayed(
            ProfilePictureResizeTask(presenter, imageView, large, scrollView), 0)
    }

    // Limits the picture to the configured size and to the smaller side of the scroll view.
    protected class ProfilePictureResizeTask(
        private val provider: ContactViewBinder.ViewBoundsProvider,
        private val view: View,
        private val large: Boolean,
        private val scrollView: ScrollViewEx
    ): Runnable {
        override fun run() {
            // If the layout is not ready, the scroll view is set visible again without resizing.
            if (!provider.isLayoutReady) {
                scrollView.visibility = View.VISIBLE
                return
            }
            // Without layout params the task only requests layout and shows the view.
            view.layoutParams?.also { layout ->
                layout.width = ListViews.getDimensionPixelSize(
                    if (large) R.dimen.profile_picture_size else R.dimen.profile_picture_small_size)
                val size = min(scrollView.width, scrollView.height)
                // For example, a configured 120px inside a 100x300 scroll view is capped at 100,
                // so the picture becomes 100x100.
                layout.width = min(layout.width, size)
                layout.height = layout.width
            }
            view.requestLayout()
            scrollView.requestLayout()
            scrollView.visibility = View.VISIBLE
        }
    }
}
