/*
 * Draws a filled indicator bar along the bottom of the title strip, below the tab for the current
 * page, and slides it as the pager scrolls. Its colour and height come from the textColor and
 * textSize attributes. The base strip calls onPageChanged with the position, page count and scroll
 * offset, which are stored before a redraw is requested. dispatchDraw then paints the bar over the
 * tabs.
 */
package com.seldezo.ui.viewpager

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

class ViewPagerTabStrip: ViewPagerTitleStrip {

    constructor(context: Context): super(context) {
        readAttributes(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        readAttributes(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        readAttributes(context, attrs, defStyle)
    }

    private val paint = Paint()
    /**
     * Bar height in pixels; it stays 0 when the strip is built without attrs, and then
     * dispatchDraw draws nothing.
     */
    private var stripHeight = 0f
    private var indicatorColor = 0
    private var selectedPosition = 0
    private var positionOffset = 0f
    private var pageCount = 0



    /**
     * Index 1 of ATTRS2 is textColor, which sets the indicator colour. Index 0 is textSize, which
     * sets the strip height and defaults to 2dp (6px at density 3). Without attrs the height stays
     * 0 and nothing is drawn.
     */
    @SuppressLint("ResourceType")
    fun readAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {

        if (attrs != null) {

            val a = context.obtainStyledAttributes(attrs, ATTRS2, defStyle, 0)
            val textColor = a.getColorStateList(1)
            indicatorColor = textColor?.defaultColor ?: 0
            stripHeight = a.getDimension(0, 2 * context.resources.displayMetrics.density)
            a.recycle()
        }

        setWillNotDraw(false)

    }

    override fun onPageChanged(position: Int, count: Int, offset: Float, force: Boolean) {
        this.selectedPosition = position
        this.pageCount = count
        this.positionOffset = offset
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // With no pages, a negative position or no height, no bar can be sized, so only the
        // children are drawn.
        if (selectedPosition < 0 || pageCount < 1 || stripHeight <= 0) {
            return
        }

        canvas.save()
        paint.color = indicatorColor

        val innerStrip = getChildAt(0)
        // Moves the origin to the inner tab layout's left edge and to the bar's top; for example,
        // with a height of 48, no padding and a stripHeight of 6, the bar starts at y = 42.
        canvas.translate((innerStrip?.left ?: 0).toFloat(), (height - paddingTop - paddingBottom - stripHeight).toFloat())
        val innerLayoutWidth = getChildAt(0)?.width ?: 0
        // Each page gets an equal slice of the inner layout's width. With a width of 300 and 3
        // pages the slice is 100, and position 1 with offset 0.5 puts the bar between 150 and 250.
        val circleWidth = innerLayoutWidth.toFloat() / pageCount
        val left = (selectedPosition + positionOffset) * circleWidth
        canvas.drawRect(left, 0f, left + circleWidth, stripHeight, paint)

        canvas.restore()
    }

    companion object {
        /**
         * The order must match the getColorStateList(1) and getDimension(0) indices.
         */
        private val ATTRS2 = intArrayOf(android.R.attr.textSize, android.R.attr.textColor)
    }
}
