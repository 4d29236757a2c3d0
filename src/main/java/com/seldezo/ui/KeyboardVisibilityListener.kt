/*
 * Watches global layouts of a root view to detect the soft keyboard opening or closing, and calls
 * the owner's focusPending only when that changes.
 */
package com.seldezo.ui

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.roundToInt

class KeyboardVisibilityListener(
    private val owner: DetailsHistoryController,
    private val rootView: View
) : ViewTreeObserver.OnGlobalLayoutListener {
    // The keyboard counts as shown when the visible frame is more than 100dp shorter than the root view.
    private var keyboardVisible = false
    private val visibleFrame = Rect()
    /**
     * 100dp is converted to pixels once, at construction; at a density of 2.0 this is 200px.
     */
    private val thresholdPx: Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 100f, owner.activity.resources.displayMetrics
    ).roundToInt()

    override fun onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // For example, a root height of 1920 and a visible frame of 1100 differ by 820, which
        // exceeds 200, so the keyboard counts as shown.
        val keyboardVisible = (rootView.rootView.height - visibleFrame.height() > thresholdPx)
        if (keyboardVisible == this.keyboardVisible) return

        this.keyboardVisible = keyboardVisible
        owner.focusPending(keyboardVisible)
    }
}
