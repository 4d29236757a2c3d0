/*
 * Draws a theme's list divider between the children of a RecyclerView laid out as a linear list.
 * getItemOffsets reserves the divider's thickness after each item, and onDraw paints the divider
 * into that reserved strip for each attached child but the last. Both read the divider field,
 * which starts from the theme and can be replaced by setDrawable.
 */
package com.seldezo.ui.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * [DividerItemDecoration] is a [RecyclerView.ItemDecoration] that can be used as a divider
 * between items of a linear layout. It supports both horizontal and vertical
 * orientations.
 */
class DividerItemDecoration(context: Context, private var orientation: Int) : RecyclerView.ItemDecoration() {

    private companion object {
        /**
         * The one theme attribute read at construction; index 0 of the styled attributes refers to
         * it.
         */
        val attrs = intArrayOf(android.R.attr.listDivider)
    }

    private val bounds = Rect()
    /**
     * Holds LinearLayout.VERTICAL: when orientation equals it, dividers are horizontal bars below
     * items, otherwise vertical bars to their right.
     */
    private val horizontal = LinearLayout.VERTICAL
    private var divider: Drawable?

    init {
        // A theme with no divider leaves divider null, and both callbacks then reserve and draw
        // nothing.
        val a = context.obtainStyledAttributes(attrs)
        divider = a.getDrawable(0)
        a.recycle()

        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw IllegalArgumentException(
                "Invalid orientation. It should be either HORIZONTAL or VERTICAL")
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: let {
            outRect.set(0, 0, 0, 0)
            return
        }

        if (orientation == horizontal) {
            // Extra bottom space equal to the drawable's height, e.g. 2 px for a 2 px tall
            // divider.
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        } else {
            outRect.set(0, 0, divider.intrinsicWidth, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null) {
            return
        }
        val divider = divider ?: return

        if (orientation == horizontal) {
            canvas.save()
            val left: Int
            val right: Int
            // With clipToPadding the divider spans the padded area and drawing is clipped to it;
            // otherwise it spans the full width.
            if (parent.clipToPadding) {
                left = parent.paddingLeft
                right = parent.width - parent.paddingRight
                canvas.clipRect(
                    left,
                    parent.paddingTop,
                    right,
                    parent.height - parent.paddingBottom
                )
            } else {
                left = 0
                right = parent.width
            }

            // No divider is drawn after the last child
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // The divider fills the bottom strip of the decorated bounds, which include the
                // offset from getItemOffsets, shifted by translationY so it moves with a
                // translated child; e.g. bottom 200 and height 2 give top 198.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }

            canvas.restore()
        } else {
            canvas.save()
            val top: Int
            val bottom: Int
            if (parent.clipToPadding) {
                top = parent.paddingTop
                bottom = parent.height - parent.paddingBottom
                canvas.clipRect(
                    parent.paddingLeft,
                    top,
                    parent.width - parent.paddingRight,
                    bottom
                )
            } else {
                top = 0
                bottom = parent.height
            }

            // No divider is drawn after the last child
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                parent.layoutManager!!
                    .getDecoratedBoundsWithMargins(child, bounds)
                // Same rule on the right edge: right 300 and width 2 give left 298.
                val right = bounds.right + child.translationX.roundToInt()
                val left = right - divider.intrinsicWidth
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
            canvas.restore()
        }
    }

    fun setDrawable(drawable: Drawable?) {
        // A null drawable throws IllegalArgumentException and leaves the current divider in place.
        require(drawable != null) { "Drawable cannot be null." }
        divider = drawable
    }
}
