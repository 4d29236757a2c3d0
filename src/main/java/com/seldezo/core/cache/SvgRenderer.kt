/*
 * Renders SVG documents with per-element color overrides, either into Bitmaps or through
 * RenderOptions callbacks that SvgDrawable also uses. RenderOptions receives drawing callbacks and
 * rewrites each fill paint's color, alpha and blur. renderDocument attaches one to a document,
 * takes a main output and optionally a blurred shadow output, and draws both into a bitmap sized
 * from the measured bounds. loadBitmap puts a per-resource cache in front of renderDocument and
 * records failures with one shared placeholder bitmap, while renderBytes renders byte input
 * without caching.
 */
package com.seldezo.core.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import app.drawing.PictureDrawer
import app.drawing.c

object SvgRenderer {
    /**
     * rectBoundsOut is the rect that drawBackground writes the measured size into, so the caller
     * must keep its own reference to read the size afterwards.
     */
    fun createOptions(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        opacity: Int,
        blurRadius: Float,
        rectBoundsOut: RectF
    ): RenderOptions {
        return RenderOptions(
            defaultColor,
            orangeColor,
            greenColor,
            blueColor,
            greenAltColor,
            redColor,
            opacity,
            blurRadius,
            rectBoundsOut
        )
    }

    /**
     * Fields are mutable so one instance can serve a main pass and then a shadow pass; a color of
     * 0 means no override.
     */
    class RenderOptions(
        private var defaultColor: Int,
        private var orangeColor: Int,
        private var greenColor: Int,
        private var blueColor: Int,
        private var greenAltColor: Int,
        private var redColor: Int,
        private var opacity: Int,
        private var blurRadius: Float,
        private var bounds: RectF?
    ) : PictureDrawer {
        override fun drawBorder(canvas: Canvas, bounds: RectF?) {
            // Ignored.
        }

        /**
         * Copies the background's width and height, with the origin moved to 0,0, into the
         * caller's rect until clearBounds sets it to null.
         */
        override fun drawBackground(canvas: Canvas, bounds: RectF?) {
            val current = this.bounds
            if (bounds != null && current != null) {
                current.set(0f, 0f, bounds.width(), bounds.height())
            }
        }

        override fun <T> drawElement(label: String?, value: T, bounds: RectF?, canvas: Canvas, clip: RectF?, p: Paint?): T {
            // Only fill paints are changed; stroke paints and null paints pass through untouched.
            if (p != null && p.style == Paint.Style.FILL) {
                // A blur above 0.01 marks a shadow pass, and the outer blur draws only the halo
                // around each shape.
                val maskFilter =
                    if (blurRadius > .01f) BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER)
                    else null
                var color = p.color
                // The element's own alpha, 0..255, which scales whichever replacement color is
                // chosen below.
                val alpha = (color ushr 24).toInt()
                if (maskFilter == null) {
                    // Labels are matched by prefix in this order and the first match wins.
                    // greenAltColor reaches gre labels only when greenColor is 0, labels starting
                    // with perm keep their own color, and other labels fall back to defaultColor.
                    if (label == null) {
                        if (this.defaultColor != 0) {
                            color = applyAlpha(this.defaultColor, alpha)
                        }
                    } else if (this.orangeColor != 0 && label.startsWith("ora")) {
                        color = applyAlpha(this.orangeColor, alpha)
                    } else if (this.greenColor != 0 && label.startsWith("gre")) {
                        color = applyAlpha(this.greenColor, alpha)
                    } else if (this.blueColor != 0 && label.startsWith("blu")) {
                        color = applyAlpha(this.blueColor, alpha)
                    } else if (this.greenAltColor != 0 && label.startsWith("gre")) {
                        color = applyAlpha(this.greenAltColor, alpha)
                    } else if (this.redColor != 0 && label.startsWith("red")) {
                        color = applyAlpha(this.redColor, alpha)
                    } else if (!label.startsWith("perm") && this.defaultColor != 0) {
                        color = applyAlpha(this.defaultColor, alpha)
                    }
                } else {
                    // Shadow pass: labels are ignored and the color becomes fully opaque with
                    // defaultColor's RGB, or the element's own RGB when defaultColor is 0.
                    color = (0xff shl 24) or ((if (this.defaultColor != 0) this.defaultColor else color) and 0xffffff)
                }
                // Opacity then scales every changed fill; at 255 the alpha is left as it is.
                p.color = applyAlpha(color, this.opacity)
                p.maskFilter = maskFilter
            }

            return value
        }

        override fun <T> drawLabel(label: String?, value: T, canvas: Canvas, p: Paint?) {
            // Ignored.
        }

        // Scales the alpha channel of the color by alpha / 255.
        private fun applyAlpha(color: Int, alpha: Int): Int {
            // Integer division truncates: an original alpha of 128 scaled by 128 gives 128*128/255
            // = 64, while a scale of 255 leaves 128.
            val original = (color ushr 24 and 0xff)
            val result = (original * alpha) / 255
            return (color and 0xffffff) or (result shl 24)
        }

        /**
         * After this, drawBackground records nothing further.
         */
        fun clearBounds() {
            this.bounds = null
        }

        fun setOpacity(opacity: Int) {
            this.opacity = opacity
        }

        fun setBlueColor(blueColor: Int) {
            this.blueColor = blueColor
        }

        fun setBlurRadius(blurRadius: Float) {
            this.blurRadius = blurRadius
        }

        fun setDefaultColor(defaultColor: Int) {
            this.defaultColor = defaultColor
        }

        fun setGreenColor(greenColor: Int) {
            this.greenColor = greenColor
        }

        fun setGreenAltColor(greenAltColor: Int) {
            this.greenAltColor = greenAltColor
        }

        fun setOrangeColor(orangeColor: Int) {
            this.orangeColor = orangeColor
        }

        fun setRedColor(redColor: Int) {
            this.redColor = redColor
        }
    }

    /**
     * Lookups and stores are keyed only by resourceId, defaultColor, overlayColor, blurRadius and
     * size.
     */
    val cache = BitmapCache()

    // Cached in place of resources that could not be rendered.
    @Volatile
    var placeholderBitmap: Bitmap? = null

    /**
     * Byte input is rendered fresh on every call; nothing is cached.
     */
    fun renderBytes(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        overlayColor: Int,
        blurRadius: Float,
        size: Int,
        context: Context,
        data: ByteArray
    ): Bitmap? {
        val document = parseDocument(data)
        return renderDocument(
            defaultColor,
            orangeColor,
            greenColor,
            blueColor,
            greenAltColor,
            redColor,
            overlayColor,
            blurRadius,
            size,
            context,
            document
        )
    }

    fun loadBitmap(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        overlayColor: Int,
        blurRadius: Float,
        size: Int,
        context: Context,
        resourceId: Int
    ): Bitmap? {
        // ID 0 is rejected before the cache is consulted.
        if (0 == resourceId) {
            return null
        }
        // On a miss the resource is loaded and rendered. The result, or the placeholder when
        // rendering gave null, is then stored, so a failing resource is not retried under the same
        // key.
        var result = cache.getBitmap(resourceId, defaultColor, overlayColor, blurRadius, size)
            ?: run {
                val document =
                    if (0 == resourceId) null
                    else try {
                        c.t(context.resources, resourceId)
                    } catch (_: Throwable) {
                        null
                    }
                val bitmap = renderDocument(
                    defaultColor,
                    orangeColor,
                    greenColor,
                    blueColor,
                    greenAltColor,
                    redColor,
                    overlayColor,
                    blurRadius,
                    size,
                    context,
                    document
                )
                // The placeholder is created at most once. The check inside synchronized(cache)
                // makes concurrent first failures settle on one instance, and @Volatile lets the
                // unsynchronized read see it.
                val bitmapToCache =
                    bitmap
                        ?: placeholderBitmap
                        ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).let {
                            synchronized(cache) {
                                val current = placeholderBitmap
                                if (current == null) {
                                    placeholderBitmap = it
                                    it
                                } else {
                                    current
                                }
                            }
                        }
                cache.putBitmap(
                    resourceId,
                    defaultColor,
                    overlayColor,
                    blurRadius,
                    size,
                    bitmapToCache
                )
                bitmapToCache
            }

        // Cached failures are turned back into null, so callers never receive the placeholder.
        return if (result == placeholderBitmap) null else result
    }

    /**
     * Draws the main output and an optional shadow into one ARGB_8888 bitmap. The options start
     * opaque with no blur, so the first output uses the plain color overrides.
     */
    private fun renderDocument(
        defaultColor: Int,
        orangeColor: Int,
        greenColor: Int,
        blueColor: Int,
        greenAltColor: Int,
        redColor: Int,
        overlayColor: Int,
        blurRadius: Float,
        size: Int,
        context: Context,
        document: c?
    ): Bitmap? {
        val svg = document ?: return null
        val bounds = RectF()
        val options = createOptions(
            defaultColor,
            orangeColor,
            greenColor,
            blueColor,
            greenAltColor,
            redColor,
            255,
            0f,
            bounds
        )
        svg.y(options)
        val drawable = svg.p()
        // A shadow needs both an overlay color and a blur above 0.01; the same options object is
        // switched to overlayColor and the blur before the second output is taken.
        val shadow =
            if (overlayColor != 0 && blurRadius > .01f) {
                options.setDefaultColor(overlayColor)
                options.setBlurRadius(blurRadius)
                svg.p()
            } else {
                null
            }
        // This is the size recorded through RenderOptions.drawBackground, or zero if nothing was recorded.
        val originalWidth = bounds.width()
        val originalHeight = bounds.height()
        // With size > 0 the longer side becomes size: 100 by 50 with size 64 gives 64 by 32, and a
        // missing measurement yields a size by size square. Otherwise the measured units are
        // treated as dp.
        val (width, height) =
            if (size > 0) {
                if (originalWidth <= 0f || originalHeight <= 0f) {
                    size to size
                } else {
                    val max = maxOf(originalWidth, originalHeight)
                    (size * originalWidth / max).toInt() to (size * originalHeight / max).toInt()
                }
            } else {
                val metrics = context.resources.displayMetrics
                val width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    originalWidth,
                    metrics
                ).toInt()
                val height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    originalHeight,
                    metrics
                ).toInt()
                width to height
            }
        val bitmap =
            Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            ) ?: return null
        val canvas = Canvas(bitmap)
        // The shadow is drawn first so the main output covers it and only the outer halo stays
        // visible.
        if (shadow != null) {
            shadow.setBounds(0, 0, width, height)
            shadow.draw(canvas)
        }
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * The bytes are decoded as UTF-8, and any throwable from decoding or from c.u yields null
     * instead of propagating.
     */
    fun parseDocument(data: ByteArray): c? {
        val text =
            try {
                String(data, Charsets.UTF_8)
            } catch (_: Throwable) {
                null
            }
        return try {
            c.u(text)
        } catch (_: Throwable) {
            null
        }
    }
}
