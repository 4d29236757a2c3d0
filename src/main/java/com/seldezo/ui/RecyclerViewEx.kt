/*
 * Draws an optional divider strip over the top edge of a RecyclerView. The drawable is read from
 * index 0 and the pixel height from index 1 of the view's styleable. Only the constructors that
 * take attributes can load it, so a list built in code without attributes has no strip. The strip
 * is painted after the list content and covers the top dividerHeight pixels.
 */
package com.seldezo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.lanrinex.pocid.shared.StyleableIds

class RecyclerViewEx : RecyclerView {

    private var dividerDrawable: Drawable? = null
    private var dividerHeight = 0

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
        // With no attributes nothing is read, and the view keeps its default of not drawing
        // itself.
        if (attrs == null) return
                val ta = context.obtainStyledAttributes(
            attrs,
            StyleableIds.RecyclerViewEx,
            defStyleAttr,
            0
        )
        dividerDrawable = ta.getDrawable(0)
        dividerHeight = ta.getDimensionPixelSize(1, 0)
        ta.recycle()
        // 仅当分隔线不为空且高度大于0时，才启用绘制
        if (dividerDrawable != null && dividerHeight > 0) {
            // Clears the will-not-draw flag so the view's own drawing runs for the strip.
            setWillNotDraw(false)
        }
    }

    override fun draw(c: Canvas) {
        super.draw(c)
        // Bounds are set on every draw, so they follow width changes. A null drawable with a
        // positive height draws nothing, because of the safe calls.
        if (dividerHeight > 0) {
            dividerDrawable?.setBounds(
                0,
                0,
                width,
                dividerHeight
            )
            dividerDrawable?.draw(c)
        }
    }
}
