/*
 * Wraps an SVG document, given as bytes or a resource ID, in a Drawable. The Drawable either draws
 * the document's vector output directly or draws a bitmap that SvgRenderer renders once.
 * updateDrawable builds the wrapped drawable: construction calls it to load and size the content,
 * and later alpha changes call it again to rebuild or re-alpha it. Element colors go to a
 * SvgRenderer.RenderOptions held in renderOptions and reused across rebuilds, and a nonzero
 * overlayColor adds a shadow layer under the main one. Almost every Drawable override forwards to
 * wrappedDrawable, doing nothing or returning a default while it is null, which stays the case
 * after a failed load.
 */
package com.seldezo.core.cache

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat as DrawableWrapper
import app.drawing.c

/**
 * A [Drawable] that draws an SVG document, optionally rasterized to a bitmap.
 * @param defaultColor Fill color for elements without ID and for elements not matched by other
 * colors (except IDs starting with "perm").
 * @param orangeColor Fill color for elements with ID starting with "ora".
 * @param greenColor Fill color for elements with ID starting with "gre".
 * @param blueColor Fill color for elements with ID starting with "blu".
 * @param greenAltColor Fill color for elements with ID starting with "gre" when [greenColor] is 0.
 * @param redColor Fill color for elements with ID starting with "red".
 * @param overlayColor Color of the blurred shadow; 0 for none.
 * @param blurRadius Blur radius of the shadow.
 * @param size Size in pixels of the longer side. Set to '0' to scale SVG document from DP to PX
 * using current screen resolution.
 * @param rasterized Draws SVG document offscreen to a bitmap.
 * @param context Context.
 * @param data Byte array with SVG document.
 * @param resourceId ID of a resource file with SVG document.
 */
@SuppressLint("RestrictedApi")
class SvgDrawable private constructor(
    private val defaultColor: Int,
    private val orangeColor: Int,
    private val greenColor: Int,
    private val blueColor: Int,
    private val greenAltColor: Int,
    private val redColor: Int,
    private val overlayColor: Int,
    private val blurRadius: Float,
    private val targetSize: Int,
    val rasterized: Boolean,
    private val context: Context,
    private val data: ByteArray?,
    private val resourceId: Int
) : DrawableWrapper(null) {
    companion object {
        /**
         * Full opacity on the 0..255 scale; it is both the starting alpha and the opacity handed
         * to createOptions.
         */
        private const val ALPHA_OPAQUE = 0xff
    }

    /**
     * Builds from raw bytes; resourceId is fixed to 0, and updateDrawable always prefers non-null
     * data anyway.
     */
    constructor(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        overlayColor: Int,
        blurRadius: Float,
        size: Int,
        rasterized: Boolean,
        context: Context,
        data: ByteArray
    ) : this(
        defaultColor,
        orangeColor,
        greenColor,
        blueColor,
        greenAltColor,
        redColor,
        overlayColor,
        blurRadius,
        size,
        rasterized,
        context,
        data,
        0
    )

    /**
     * Builds from a resource; data is null, so updateDrawable takes the resource path, and a
     * resourceId of 0 ends in failure on both the rasterized and the vector path.
     */
    constructor(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        overlayColor: Int,
        blurRadius: Float,
        size: Int,
        rasterized: Boolean,
        context: Context,
        resourceId: Int
    ) : this(
        defaultColor,
        orangeColor,
        greenColor,
        blueColor,
        greenAltColor,
        redColor,
        overlayColor,
        blurRadius,
        size,
        rasterized,
        context,
        null,
        resourceId
    )

    /**
     * Obtained once on the first vector build and reused by every rebuild for a new alpha; stays
     * null in rasterized mode.
     */
    private var document: c? = null
    /**
     * Created on the first vector build; being non-null tells updateDrawable that sizing is done
     * and only colors, blur and opacity need resetting.
     */
    private var renderOptions: SvgRenderer.RenderOptions? = null
    /**
     * Last array passed to setState, kept even while nothing is wrapped so getState can still
     * report it.
     */
    private var stateSet: IntArray? = null
    /**
     * Pixel size taken from the render; 0 until a load succeeds, and it stays 0 after a failure.
     */
    private var intrinsicWidth = 0
    private var intrinsicHeight = 0
    /**
     * Once true, every later updateDrawable call returns at once, so a failed load is never
     * retried.
     */
    private var failed = false
    /**
     * The drawable actually drawn: a BitmapDrawable, the main vector drawable, or a LayerDrawable
     * of shadow and main; null before loading and after failure.
     */
    private var wrappedDrawable: Drawable? = null
    /**
     * Own alpha kept apart from the wrapped drawable's, so setAlpha can skip unchanged values and
     * rebuilds can read the value to apply.
     */
    private var alpha = ALPHA_OPAQUE

    /**
     * Loading is eager, so the constructor already calls into SvgRenderer and the context's
     * resources; bounds then match the intrinsic size, or are 0 by 0 after a failure.
     */
    init {
        updateDrawable()
        this.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    private fun updateDrawable() {
        if (failed) {
            return
        }
        // Rasterized path: the bitmap is rendered only once, and later calls only change its
        // alpha.
        if (rasterized) {
            // A bitmap already exists, so the current alpha is applied and rendering is skipped.
            wrappedDrawable?.let {
                it.alpha = alpha
                return
            }
            // Byte data takes priority. Otherwise loadBitmap serves the resource through
            // SvgRenderer's cache, and its null result covers an ID of 0, a load error and a
            // cached failure alike.
            val b =
                if (data != null) {
                    SvgRenderer.renderBytes(
                        defaultColor,
                        orangeColor,
                        greenColor,
                        blueColor,
                        greenAltColor,
                        redColor,
                        overlayColor,
                        blurRadius,
                        targetSize,
                        context,
                        data
                    )
                } else {
                    SvgRenderer.loadBitmap(
                        defaultColor,
                        orangeColor,
                        greenColor,
                        blueColor,
                        greenAltColor,
                        redColor,
                        overlayColor,
                        blurRadius,
                        targetSize,
                        context,
                        resourceId
                    )
                }
            if (b == null) {
                failed = true
                return
            }
            // The bitmap's pixel size becomes the intrinsic size; for example, size 48 with a 24
            // by 12 document yields 48 by 24.
            this.intrinsicWidth = b.width
            this.intrinsicHeight = b.height
            this.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val d = BitmapDrawable(context.resources, b)
            // bounds is this wrapper's rect set just above, so the bitmap fills exactly its own
            // size.
            d.bounds = bounds
            wrappedDrawable = d
            setDrawable(d)
            d.alpha = alpha
            return
        }
        // Vector path: the document is obtained only when none is held yet.
        if (document == null) {
            document =
                if (data != null) {
                    SvgRenderer.parseDocument(data)
                } else if (resourceId != 0) {
                    // Any throwable while loading the resource counts as failure instead of
                    // escaping the constructor.
                    try {
                        c.t(context.resources, resourceId)
                    } catch (_: Throwable) {
                        null
                    }
                } else {
                    null
                }
            if (document == null) {
                failed = true
                return
            }
        }
        // main is the document's output taken while renderOptions is attached; a null output marks
        // the drawable as failed.
        var main: Drawable?
        val options = renderOptions
        // First build: bounds is a fresh rect that drawBackground fills with the document's size
        // while these options are in use, and the intrinsic size is derived from it.
        if (options == null) {
            val bounds = RectF()
            val newOptions =
                SvgRenderer.createOptions(
                    defaultColor,
                    orangeColor,
                    greenColor,
                    blueColor,
                    greenAltColor,
                    redColor,
                    ALPHA_OPAQUE,
                    0f,
                    bounds
                )
            // createOptions was given full opacity, so this call makes the current alpha take
            // effect from the first render.
            newOptions.setOpacity(alpha)
            renderOptions = newOptions
            document?.y(newOptions)
            main = document?.p()
            // The measured rect is local, and clearing stops later drawBackground callbacks from writing to it.
            renderOptions?.clearBounds()
            // renderOptions is dropped on failure so no half-configured options remain.
            if (main == null) {
                failed = true
                renderOptions = null
                return
            }
            // w and h are the recorded document size, or 0 when drawBackground recorded nothing.
            val w = bounds.width()
            val h = bounds.height()
            // The longer side is scaled to targetSize and the aspect ratio is kept: a 24 by 12
            // rect with targetSize 48 gives max 24, width 48*24/24 = 48 and height 48*12/24 = 24.
            // A zero max leaves both sizes 0 instead of dividing by zero.
            if (this.targetSize > 0) {
                val max = maxOf(w, h)
                this.intrinsicWidth = if (max > 0) (this.targetSize * w / max).toInt() else 0
                this.intrinsicHeight = if (max > 0) (this.targetSize * h / max).toInt() else 0
            } else {
                // Without a targetSize the document units are treated as dp: at density 2.0, 24 by
                // 12 becomes 48 by 24 pixels.
                val metrics = context.resources.displayMetrics
                this.intrinsicWidth =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, metrics).toInt()
                this.intrinsicHeight =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, metrics).toInt()
            }
            this.setBounds(0, 0, this.intrinsicWidth, this.intrinsicHeight)
        } else {
            // Later builds: the shadow pass below overwrote defaultColor and blurRadius in these
            // shared options, so all colors and a zero blur are restored before main is taken
            // again with the new opacity.
            options.setDefaultColor(this.defaultColor)
            options.setOrangeColor(this.orangeColor)
            options.setGreenColor(this.greenColor)
            options.setBlueColor(this.blueColor)
            options.setGreenAltColor(this.greenAltColor)
            options.setRedColor(this.redColor)
            options.setBlurRadius(0f)
            options.setOpacity(alpha)
            main = document?.p()
        }
        // The shadow is a second output taken with defaultColor replaced by overlayColor and
        // blurRadius set; renderOptions keeps that state until the next rebuild restores it.
        val shadow =
            if (this.overlayColor != 0) {
                renderOptions?.setDefaultColor(this.overlayColor)
                renderOptions?.setBlurRadius(this.blurRadius)
                renderOptions?.setOpacity(alpha)
                document?.p()
            } else {
                null
            }
        // LayerDrawable draws in array order: shadow first, main over it.
        val d = if (shadow != null) LayerDrawable(arrayOf(shadow, main)) else main
        // bounds is the wrapper's current rect, so a rebuilt drawable keeps any size set after
        // loading.
        wrappedDrawable = d
        d?.bounds = bounds
        setDrawable(d)
    }

    /**
     * Draws only the wrapped drawable; nothing is drawn while it is null.
     */
    override fun draw(canvas: Canvas) {
        wrappedDrawable?.draw(canvas)
    }

    override fun getAlpha(): Int {
        return alpha
    }

    /**
     * While nothing is wrapped, configuration queries answer 0 or false instead of consulting the
     * superclass.
     */
    override fun getChangingConfigurations(): Int {
        return if (wrappedDrawable == null) {
            0
        } else {
            super.getChangingConfigurations()
        }
    }

    /**
     * Falls back to this wrapper when there is nothing to delegate to, so the result is never
     * null.
     */
    override fun getCurrent(): Drawable {
        return wrappedDrawable?.current ?: this
    }

    /**
     * Reports the size computed in updateDrawable rather than asking the wrapped drawable.
     */
    override fun getIntrinsicHeight(): Int {
        return this.intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return this.intrinsicWidth
    }

    override fun getMinimumHeight(): Int {
        return wrappedDrawable?.minimumHeight ?: 0
    }

    override fun getMinimumWidth(): Int {
        return wrappedDrawable?.minimumWidth ?: 0
    }

    override fun getOpacity(): Int {
        return wrappedDrawable?.opacity ?: 0
    }

    override fun getPadding(padding: Rect): Boolean {
        return wrappedDrawable?.getPadding(padding) ?: false
    }

    /**
     * An empty array stands in until setState has been called.
     */
    override fun getState(): IntArray {
        return stateSet ?: intArrayOf()
    }

    override fun getTransparentRegion(): Region? {
        return wrappedDrawable?.transparentRegion
    }

    override fun isAutoMirrored(): Boolean {
        return if (wrappedDrawable == null) {
            false
        } else {
            super.isAutoMirrored()
        }
    }

    override fun isStateful(): Boolean {
        return wrappedDrawable?.isStateful ?: false
    }

    override fun jumpToCurrentState() {
        wrappedDrawable?.jumpToCurrentState()
    }

    /**
     * Only the wrapped drawable is resized; the intrinsic size stays as computed.
     */
    override fun onBoundsChange(bounds: Rect) {
        wrappedDrawable?.bounds = bounds
    }

    override fun onLevelChange(level: Int): Boolean {
        return wrappedDrawable?.setLevel(level) ?: false
    }

    /**
     * Ignored while nothing is wrapped, and an unchanged value skips the rebuild. Otherwise
     * updateDrawable runs again: rasterized mode only sets the bitmap's alpha, while vector mode
     * takes new drawables rendered with the new opacity.
     */
    override fun setAlpha(alpha: Int) {
        if (wrappedDrawable == null) {
            return
        }
        if (this.alpha == alpha) {
            return
        }
        this.alpha = alpha
        updateDrawable()
    }

    /**
     * These setters are dropped while nothing is wrapped, so calls after a failure have no effect
     * and are not replayed later.
     */
    override fun setAutoMirrored(mirrored: Boolean) {
        if (wrappedDrawable == null) {
            return
        }
        super.setAutoMirrored(mirrored)
    }

    override fun setChangingConfigurations(configurations: Int) {
        if (wrappedDrawable == null) {
            return
        }
        super.setChangingConfigurations(configurations)
    }

    override fun setColorFilter(color: Int, mode: PorterDuff.Mode) {
        if (wrappedDrawable == null) {
            return
        }
        super.setColorFilter(color, mode)
    }

    override fun setDither(dither: Boolean) {
        if (wrappedDrawable == null) {
            return
        }
        super.setDither(dither)
    }

    override fun setHotspot(x: Float, y: Float) {
        if (wrappedDrawable == null) {
            return
        }
        super.setHotspot(x, y)
    }

    override fun setHotspotBounds(left: Int, top: Int, right: Int, bottom: Int) {
        if (wrappedDrawable == null) {
            return
        }
        super.setHotspotBounds(left, top, right, bottom)
    }

    /**
     * The state is stored first so getState reflects it even when there is no wrapped drawable to
     * pass it to.
     */
    override fun setState(stateSet: IntArray): Boolean {
        this.stateSet = stateSet
        return wrappedDrawable?.setState(stateSet) ?: false
    }

    override fun setTint(tint: Int) {
        if (wrappedDrawable == null) {
            return
        }
        super.setTint(tint)
    }

    override fun setTintList(list: ColorStateList?) {
        if (wrappedDrawable == null) {
            return
        }
        super.setTintList(list)
    }

    override fun setTintMode(mode: PorterDuff.Mode?) {
        if (wrappedDrawable == null) {
            return
        }
        super.setTintMode(mode)
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        return wrappedDrawable?.setVisible(visible, restart) ?: false
    }

    /**
     * Includes the resource ID when one was given and the bitmap when rasterized output exists.
     */
    override fun toString(): String {
        val s = StringBuilder("SvgDrawable")
        if (resourceId != 0) {
            s.append(" resource ").append(resourceId)
        }
        val b = wrappedDrawable
        if (b is BitmapDrawable) {
            s.append(" bitmap ").append(b.bitmap)
        }
        return s.toString()
    }
}
