package com.seldezo.ui.fontscale

import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import com.seldezo.platform.AppGlobals
import kotlin.math.abs

object FontScale {
    /**
     * Applies the font scale to the provided context resources.
     */
    @JvmStatic
    fun apply(context: Context): Float {
        return FontScaler.apply(context)
    }

    /**
     * Applies the font scale like [apply] and returns it, for a screen that keeps the scale.
     */
    @JvmStatic
    fun current(context: Context): Float = FontScaler.apply(context)

    /** The scaler that tells whether a screen made at another scale must be made again. */
    val boost = FontScaler

    object FontScaler {

        /**
         * Adjusts the font scale of the given [context] resources based on global settings with a
         * system-specific adjustment.
         *
         * @param context The [Context] from which the resources are derived for font scale adjustment.
         * @return The applied font scale as a [Float].
         */
        @JvmStatic
        fun apply(context: Context): Float {
            val configuration = context.resources.configuration
            val scale = currentScale(context = context)

            // This changes the shared configuration object in place.
            configuration.fontScale = scale

            val metrics = DisplayMetrics()
            // The live metrics are copied first and only the copy is changed before it is passed
            // on.
            metrics.setTo(context.resources.displayMetrics)
            // sp sizes follow scaledDensity, so it has to follow the new scale. Example: density
            // 2.0 at scale 1.2 gives 2.4.
            metrics.scaledDensity = metrics.density * scale

            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(configuration, metrics)

            return scale
        }

        /**
         * Calculates the current font scale for the provided [context] by combining app configured
         * scale factor with the system font size adjustment setting.
         *
         * @param context The [Context] used to retrieve the system font scale setting.
         * @return The font scale as a [Float].
         */
        private fun currentScale(context: Context): Float {
            // fontScalePercent is an offset from 100 percent: 20 gives 1.2, and -10 gives 0.9.
            // With a system scale of 1.15, 20 gives 1.38.
            val appFontScale = 1f + AppGlobals.getConfig().getFontBoost().value / 100f

            return appFontScale * Settings.System.getFloat(
                context.contentResolver,
                Settings.System.FONT_SCALE, 1f
            )
        }

        /**
         * Determines if the font scale has changed significantly compared to the current scale.
         *
         * @param context Current context for comparing the scale.
         * @param other The other font scale.
         * @return Boolean indicating if the font scale has changed ([true]).
         */
        @JvmStatic
        fun shouldRecreate(context: Context, other: Float): Boolean {
            val currentScale = currentScale(context = context)
            // Float products can differ in the last bits, so differences under 0.001 count as no
            // change.
            return abs(other - currentScale) >= 1e-3f
        }
    }
}
