/*
 * ScrollView that paints an optional strip over the top of its visible area, reports size changes
 * to one listener, and saves and restores its scroll offset. The strip's drawable and height come
 * from XML attributes or from the public properties, whose setters invalidate. Offsets go into
 * SavedState on save and are applied later, through post, on restore. getSized() tells whether a
 * size change has happened since the view was last detached.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.lanrinex.pocid.shared.StyleableIds

class ScrollViewEx : ScrollView {

    /**
     * Called with the new width and height after the superclass has handled each size change.
     */
    interface SizeChangedListener {
        fun onSizeChanged(w: Int, h: Int)
    }

    /**
     * Carries the scroll offsets next to the superclass state; the parcel holds scrollX first and
     * then scrollY.
     */
    class SavedState : View.BaseSavedState {
        var scrollX = 0
        var scrollY = 0

        constructor(superState: Parcelable?) : super(superState)

        /**
         * The values must be read in the same order that writeToParcel writes them.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            scrollX = parcel.readInt()
            scrollY = parcel.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(scrollX)
            dest.writeInt(scrollY)
        }

        /**
         * The static CREATOR field lets the Parcelable machinery rebuild SavedState from a parcel.
         */
        companion object {
            // Parcelable 所需的 CREATOR
            @JvmField
            val CREATOR = SavedStateCreator()
        }

        class SavedStateCreator : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }

    private var listener: SizeChangedListener? = null
    /**
     * True after a size change and false again after detaching; it is read through getSized().
     */
    private var sized = false

    /**
     * Each setter invalidates so the next draw uses the new value.
     */
    var topForegroundDrawable: Drawable? = null
        set(value) {
            field = value
            invalidate()
        }

    var topForegroundHeight: Int = 0
        set(value) {
            field = value
            invalidate()
        }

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

    fun getSized(): Boolean = sized

    fun setEvents(events: SizeChangedListener?) {
        listener = events
    }

    private fun initAttributes(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        // With no attributes, the strip stays unset.
        if (attrs == null) return
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.ScrollViewEx, defStyleAttr, 0)
        topForegroundDrawable = ta.getDrawable(0)
        topForegroundHeight = ta.getDimensionPixelSize(1, 0)
        ta.recycle()
        if (topForegroundDrawable != null && topForegroundHeight > 0) {
            setWillNotDraw(false)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Bounds are shifted by the scroll position so the strip stays at the top of the visible
        // area. For example, with scrollY 300 and height 8 it covers content rows 300 to 308.
        if (topForegroundHeight > 0 && topForegroundDrawable != null) {
            val sx = scrollX
            val sy = scrollY
            topForegroundDrawable?.let { // 只有 Drawable 不为空时才执行
                it.setBounds(sx, sy, sx + width, sy + topForegroundHeight)
            }
            topForegroundDrawable?.draw(canvas)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reset so getSized() reports false until a size change happens after the view is attached
        // again.
        sized = false
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // State of any other type is ignored completely, including the superclass part.
        val savedState = state as? SavedState
        savedState ?: return
        super.onRestoreInstanceState(savedState.superState)
        // Zero offsets skip the scroll. Otherwise scrollTo is posted to run later on the UI thread
        // rather than during the restore itself.
        if (savedState.scrollX > 0 || savedState.scrollY > 0) {
            post {
                scrollTo(savedState.scrollX, savedState.scrollY)
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val savedState = SavedState(super.onSaveInstanceState())
        savedState.scrollX = scrollX
        savedState.scrollY = scrollY
        return savedState
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Set before the listener is called, so the listener already sees getSized() as true.
        sized = true
        listener?.onSizeChanged(w, h)
    }
}
