/*
 * A ViewPager that sizes itself to its tallest child when its height is not exact. The base class
 * measures first; then each child is measured again with the same specs, and the largest child
 * height is kept as the pager's height. Under AT_MOST that height is capped by the spec size.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class WrapContentHeightViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // An exact height needs no adjustment, so the base measurement stands.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            return
        }

        // Height of the tallest child, limited by the height spec
        var height = 0
        var i: Int
        i = 0
        while (i < getChildCount()) {
            val child = getChildAt(i)
            child?.measure(widthMeasureSpec, heightMeasureSpec)
            val mode: Int
            mode = View.MeasureSpec.getMode(heightMeasureSpec)
            var size = View.MeasureSpec.getSize(heightMeasureSpec)
            // Past the early return the mode is never EXACTLY. For AT_MOST 300 with children 200
            // and 450 tall, the sizes are 200 and 300, giving height 300. With UNSPECIFIED the
            // result would be 450.
            if (mode != View.MeasureSpec.EXACTLY) {
                val childHeight = child?.getMeasuredHeight() ?: 0
                if (mode == View.MeasureSpec.AT_MOST) {
                    size = Math.min(childHeight, size)
                } else {
                    size = childHeight
                }
            }

            height = Math.max(height, size)
            i++
        }
        // Width comes from the base measurement; only the height is replaced.
        setMeasuredDimension(getMeasuredWidth(), height)
    }
}
