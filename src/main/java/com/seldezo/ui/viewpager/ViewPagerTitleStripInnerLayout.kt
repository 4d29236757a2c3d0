/*
 * Holds the tab views in a horizontal row where each tab gets an equal share of the width. The
 * measured width can be capped at maxWidth. After layout, an optional TabSizeListener is told when
 * the row's size has changed. Tabs can only be added through addTab, because the addView override
 * drops any other child. The listener is cleared on detach.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ViewPagerTitleStripInnerLayout: LinearLayout {
    private var maxWidth: Int
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0
    private var tabSizeListener: ViewPagerTitleStrip.TabSizeListener? = null

    constructor(context: Context): super(context) {
        this.maxWidth = Integer.MAX_VALUE
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        this.maxWidth = Integer.MAX_VALUE
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        this.maxWidth = Integer.MAX_VALUE
    }

    fun addTab(view: View) {

        var lp = view.layoutParams
        if (lp !is LayoutParams) {
            // Any tab without LinearLayout params gets width 0 and weight 1, keeping its height or
            // defaulting to MATCH_PARENT, so N tabs each take 1/N of the width.
            lp = LayoutParams(0, lp?.height ?: ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        } else {
            lp.width = 0
            lp.weight = 1f
        }
        // The call goes to super to bypass the no-op override, and the tab is appended after the
        // existing ones.
        super.addView(view, childCount, lp)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        tabSizeListener = null
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val width = r - l
        val height = b - t
        // The listener fires only when the size differs from the last layout, so repeated layouts
        // at the same size do not call it again.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width
            lastHeight = height
            val listener = tabSizeListener
            listener?.onTabSizeChanged()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // For example, with maxWidth 600 and a spec size of 1080, the row is measured at 600 in
        // the same mode. A maxWidth of 0 or less, or one at least as large as the spec size,
        // leaves the spec unchanged.
        if (maxWidth > 0 && maxWidth < MeasureSpec.getSize(widthMeasureSpec)) {

            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, widthMode), heightMeasureSpec)
            
        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun setMaxWidth(value: Int) {
        maxWidth = value
        // A layout is requested so the new cap takes effect on the next measure pass.
        requestLayout()
    }

    fun setTabSizeChangedListener(listener: ViewPagerTitleStrip.TabSizeListener?) {
        tabSizeListener = listener
    }
}
