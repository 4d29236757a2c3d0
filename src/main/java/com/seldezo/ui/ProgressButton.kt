/*
 * A button that centres its text and its left drawable together by shifting the canvas while
 * drawing. It can also show a progress animation in the left drawable slot. setShowProgress(false)
 * captures the left drawable if it is an AnimationDrawable and removes all drawables;
 * setShowProgress(true) puts that animation back and restarts it. The animation is stopped when
 * the view leaves the window.
 */
package com.seldezo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton

class ProgressButton: AppCompatButton {
    private var animation: AnimationDrawable? = null

    /**
     * A null context throws through the !! operator. Start gravity gives onDraw a fixed left edge
     * from which to centre.
     */
    constructor(context: Context?): super(context!!) {
        setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs) {
        setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context!!, attrs, defStyleAttr) {
        setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val a = animation
        a?.stop()
    }

    override fun onDraw(canvas: Canvas) {

        // get text and image width
        var w = width - paddingLeft - paddingRight
        val layout = layout
        var maxRight = 0.0f
        if (layout != null) {
            val lines = layout.lineCount
            if (lines > 0) {
                var i = 0
                while (i < lines) {
                    maxRight = maxRight.coerceAtLeast(getLayout().getLineRight(i++))
                }
            }
        }
        val drawable = compoundDrawables[0]
        // The drawable padding counts only when both text and drawable are present.
        val r = maxRight + (drawable?.intrinsicWidth ?: 0) + (if (maxRight > 0 && drawable != null) compoundDrawablePadding else 0)
        val dx = (w - r) / 2

        canvas.save()
        canvas.translate(dx, 0f)
        super.onDraw(canvas)
        canvas.restore()
    }

    fun setShowProgress(value: Boolean) {
        // Showing progress does nothing until an animation has been captured by an earlier call
        // with false.
        if (value) {
            if (animation != null) {
                setCompoundDrawables(animation, null, null, null)
                // Stopping before starting restarts the animation from its first frame.
                animation!!.stop()
                animation!!.start()
            }
        } else {
            if (animation == null) {
                val d = compoundDrawables[0]
                animation = if (d is AnimationDrawable) d else null
            }
            setCompoundDrawables(null, null, null, null)
        }
    }
}
