/*
 * SeekBar that can fix the top of its content area at a set distance above the bottom padding.
 * When the topOffset attribute is positive, each size change sets the top padding to height minus
 * bottom padding minus topOffset. Left, right and bottom padding keep the last values seen.
 * setPadding is overridden to record those values so later size changes use them.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.lanrinex.pocid.shared.StyleableIds

class SeekBarEx : AppCompatSeekBar {

    private var paddingLeft = 0
    private var paddingRight = 0
    private var paddingBottom = 0
    /**
     * Marks an absent topOffset attribute. Because it is not positive, onSizeChanged leaves the
     * padding alone.
     */
    private val unsetValue = -1
    private var topOffset = unsetValue

    constructor(context: Context) : super(context) {
        initAttributes(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs, defStyleAttr)
    }

    private fun initAttributes(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        // Reads the padding back from the superclass, because values that setPadding recorded
        // during the superclass constructor are overwritten when this class's field initializers
        // run afterwards.
        paddingLeft = super.getPaddingLeft()
        val paddingTop = super.getPaddingTop()
        paddingRight = super.getPaddingRight()
        paddingBottom = super.getPaddingBottom()
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(
                attrs,
                StyleableIds.SeekBarEx,
                defStyleAttr,
                0
            )
            topOffset = ta.getDimensionPixelSize(0, unsetValue)
            ta.recycle()
        }
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (topOffset > 0) {
            // For example, height 48, bottom padding 4 and topOffset 20 give a top padding of 24.
            // The result is not clamped, so it can be negative.
            val top = super.getHeight() - paddingBottom - topOffset
            // Goes straight to super.setPadding and skips the override, so the stored fields stay
            // as they are.
            super.setPadding(paddingLeft, top, paddingRight, paddingBottom)
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Top is not stored, because onSizeChanged recomputes it whenever topOffset is positive.
        paddingLeft = left
        paddingRight = right
        paddingBottom = bottom
        super.setPadding(left, top, right, bottom)
    }
}
