/*
 * Draws a level meter as a centered bar along the bottom of a normal button. setLevel stores the
 * level and requests a redraw, and onDraw sizes the bar from it. The margins and bar sizes come
 * from dimension resources loaded once.
 */
package com.seldezo.ui.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.widget.AppCompatButton
import com.lanrinex.pocid.R
import com.seldezo.ui.ListViews

@SuppressLint("ViewConstructor", "UNUSED_PARAMETER")
class OverlayButton(context: Context) : AppCompatButton(context) {

    private var meterLevel = 0f
    private val meterBrush: Paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
        strokeWidth = METER_STROKE
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
        val width = width
        val height = height
        // The level is a fraction of the width inside both side margins, capped at that width:
        // with width 200, margin 10 and level 0.5 the bar is 90 wide, and at level 2 it stays at
        // 180.
        val totalWidth = width - 2 * SIDES_MARGIN
        val actualWidth = kotlin.math.min(meterLevel * totalWidth, totalWidth)
        // Centering: left = (200 - 90) / 2 = 55 and right = 200 - 55 = 145.
        var left = ((width - actualWidth) / 2).toFloat()
        // The bar is METER_HEIGHT tall and ends METER_BOTTOM_MARGIN above the bottom edge.
        var top = (height - METER_HEIGHT - METER_BOTTOM_MARGIN).toFloat()
        var right = (width - left).toFloat()
        var bottom = (height - METER_BOTTOM_MARGIN).toFloat()
        canvas?.drawRect(left, top, right, bottom, meterBrush)
    }

    fun setLevel(level: Float) {
        this.meterLevel = level
        invalidate() // Request redraw when level changes
    }

    companion object {
        /**
         * These are read once, when the class is first used, and are shared by every button.
         */
        private val SIDES_MARGIN = ListViews.getDimension(R.dimen.overlay_sides)
        private val METER_HEIGHT = ListViews.getDimension(R.dimen.overlay_meter_height)
        private val METER_BOTTOM_MARGIN = ListViews.getDimension(R.dimen.overlay_meter_bottom_margin)
        private val METER_STROKE = ListViews.getDimension(R.dimen.overlay_meter_stroke)
    }
}
