/*
 * Shows an image button whose picture is a state drawable built from an icon name plus optional
 * pressed and normal icon styles, and that reports touch-down and touch-up through callbacks. The
 * name and both styles can be set from XML attributes in the constructors or later through
 * setters. Every setter stores its value and rebuilds the drawable, but rebuilding is skipped
 * until the view is attached, and onAttachedToWindow then builds the drawable once with whatever
 * values are current.
 */
package com.seldezo.ui.shareddevicesplugin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton
import com.lanrinex.pocid.shared.StyleableIds
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle

class TrackingButton : AppCompatImageButton {
    /**
     * Gates updateDrawable, so values set in the constructors take effect only when
     * onAttachedToWindow runs.
     */
    private var attachedToWindow = false
    private var normalImageType: IconStyle? = null
    private var pressedImageType: IconStyle? = null
    private var imageName: String? = null
    /**
     * Default no-op; assigned by the owner and called on ACTION_DOWN.
     */
    var onDown: () -> Unit = {}
    var onUp : () -> Unit = {}

    init {
        // The event goes to onTouchEvent first so the pressed state and click handling still run;
        // returning true keeps the rest of the gesture coming here. ACTION_CANCEL calls onUp like
        // ACTION_UP.
        setOnTouchListener { v, event ->
            v.onTouchEvent(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onDown()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    onUp()
                }
            }
            true
        }
    }

    /**
     * A null context fails at once with a NullPointerException from the !! operator.
     */
    constructor(context: Context?) : super(context!!) {
        applyAttributes(context, null, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        applyAttributes(context, attrs, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        applyAttributes(context, attrs, defStyleAttr)
    }


    private fun updateDrawable() {
        // While detached, setters only record values; nothing is loaded.
        if (!attachedToWindow)
            return
        // With no image name the current drawable stays as it is; with a name but no styles, an
        // empty StateListDrawable replaces it.
        imageName?.let {
            val normal = normalImageType
            val pressed = pressedImageType

            val drawable = StateListDrawable()
            // The pressed state is added first because StateListDrawable uses the first matching
            // entry, and a pressed button is normally enabled too.
            if (pressed != null) {
                val pressedDrawable = IconHelper.IconFactory.loadDrawable(it,pressed,0, 0)
                drawable.addState(intArrayOf(android.R.attr.state_pressed),pressedDrawable)
            }
            if (normal != null) {
                val normalDrawable = IconHelper.IconFactory.loadDrawable(it,normal,0, 0)
                drawable.addState(intArrayOf(android.R.attr.state_enabled),normalDrawable)
            }
            setImageDrawable(drawable)
        }
    }

    @SuppressLint("Recycle")
    private fun applyAttributes(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        // Index 2 feeds the pressed style, 1 the normal style and 0 the image name.
        val a = context!!.obtainStyledAttributes(attrs, StyleableIds.TrackingButton, defStyleAttr, 0)
        // Order does not matter here, since the view is not attached yet and updateDrawable
        // returns early.
        setPressed(a.getString(2))
        setNormal(a.getString(1))
        setImageName(a.getString(0))
        a.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        updateDrawable()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Later setter calls only store values until the view is attached again.
        attachedToWindow = false
    }

    fun setImageName(value: String?) {
        imageName = value
        updateDrawable()
    }

    @SuppressLint("DefaultLocale")
    fun setNormal(value: String?) {
        // The value is uppercased and must then match an IconStyle constant exactly, or valueOf
        // throws IllegalArgumentException; null clears the style.
        setNormalImageType(if (value == null) null else IconStyle.valueOf(value.uppercase()))
        updateDrawable()
    }

    fun setNormalImageType(value: IconStyle?) {
        normalImageType = value
        updateDrawable()
    }

    @SuppressLint("DefaultLocale")
    fun setPressed(value: String?) {
        // Same parsing rule as setNormal, applied to the pressed style.
        setPressedImageType(if (value == null) null else IconStyle.valueOf(value.uppercase()))
        updateDrawable()
    }

    fun setPressedImageType(value: IconStyle?) {
        pressedImageType = value
        updateDrawable()
    }

}
