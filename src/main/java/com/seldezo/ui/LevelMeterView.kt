/*
 * Draws a meter of seven bars, lighting a number of them proportional to the current level
 * measured against a decaying peak. setLevel stores the value and invalidates, and each onDraw
 * updates the peak before drawing, so the peak decays once per drawn frame. Bar colors come from
 * theme attributes with fixed color fallbacks.
 */
package com.seldezo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.seldezo.core.AttrResourceIds
import com.seldezo.core.ColorIds
import kotlin.math.max

class LevelMeterView : View {

    private val activePaint = Paint()
    private val inactivePaint = Paint()

    private var level = 0f
    private var peakLevel = 1f

    constructor(context: Context?) : super(context) {
        initPaints(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initPaints(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints(context)
    }

    /**
     * Uses the theme attribute's data when it resolves; with no context, no theme or an unresolved
     * attribute the default color is returned.
     */
    private fun resolveColor(context: Context?, resource: Int?, defaultColor: Int): Int {
        val value = TypedValue()

        return if (context != null && context.theme != null && context.theme.resolveAttribute(
                resource ?: defaultColor,
                value,
                true
            )
        ) value.data
        else
            defaultColor
    }

    private fun initPaints(context: Context?) {
        activePaint.style = Paint.Style.FILL_AND_STROKE
        activePaint.color =
            resolveColor(context, AttrResourceIds.levelMeterActiveColor, ColorIds._G60)
        inactivePaint.style = Paint.Style.FILL_AND_STROKE
        inactivePaint.color =
            resolveColor(context, AttrResourceIds.levelMeterInactiveColor, ColorIds._G50)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas ?: return

        // Bars are delta wide and start 1.5 × delta apart, so the seventh bar ends at 6 × 1.5 ×
        // delta + delta = 10 × delta, the full width.
        val delta = width.toFloat() / 10f
        val itemWidth = delta / 2f

        /* Update peak level */
        if (level > peakLevel)
            // A higher level raises the peak at once; otherwise it decays by 10% per draw.
            peakLevel = level
        else
            peakLevel *= 0.9f

        // Each bar stands for peak / 7 but never less than 1. Example: peak 14 gives unit 2, and
        // level 5 gives units 2.5, so bars 0, 1 and 2 are lit. A level above the peak becomes the
        // new peak, so at most seven bars are lit.
        val unit: Float = max(1f, max(1f, peakLevel) / 7f)
        val units = level / unit

        // Active bars first, then the remaining inactive bars up to 7
        var i = 0
        while (i < units) {
            val rectLeft = (itemWidth + delta) * i
            val rectRight = rectLeft + delta

            canvas.drawRect(rectLeft, 0f, rectRight, height.toFloat(), activePaint)
            i++
        }
        while (i < 7) {
            val rectLeft = (itemWidth + delta) * i
            val rectRight = rectLeft + delta

            canvas.drawRect(rectLeft, 0f, rectRight, height.toFloat(), inactivePaint)
            i++
        }
    }

    /** Updates level meter value. */
    fun setLevel(value: Float) {
        level = value
        invalidate()
    }
}
