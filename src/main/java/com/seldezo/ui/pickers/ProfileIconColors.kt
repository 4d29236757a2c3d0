package com.seldezo.ui.pickers

import android.content.res.Resources
import app.session.StringUtils
import com.lanrinex.pocid.R

/**
 * Process-wide mutable state shared by every caller. Nothing changes until init loads the
 * resources.
 */
object ProfileIconColors {
    /**
     * These built-in values are what the default getters and the "second" colors return until init
     * succeeds.
     */
    private var lightBackgroundDefault =
        -1
    private var lightForegroundDefault =
        -16777216
    private var darkBackgroundDefault =
        -16777216
    private var darkForegroundDefault =
        -1
    /**
     * Stays null until init receives resources. While it is null, getBackground2 and
     * getForeground2 fall back to the defaults.
     */
    private var resources: Resources? = null
    /**
     * The one-entry starting palettes keep hashIndex from dividing by zero before init.
     */
    private var lightBackgroundPalette =
        intArrayOf(-1)
    private var lightForegroundPalette =
        intArrayOf(-16777216)
    private var darkBackgroundPalette =
        intArrayOf(-16777216)
    private var darkForegroundPalette =
        intArrayOf(-1)

    /**
     * Loads the colors from the given resources.
     * @param res
     * The resources, or null to keep the current colors.
     */
    @JvmStatic
    fun init(res: Resources?) {
        // The resources are stored even when null, so init(null) switches the "second" colors to
        // the defaults. The defaults and palettes keep their last loaded values.
        resources = res
        if (res == null) {
            return
        }

        // default dark/light colors
        darkBackgroundDefault =
            res.getColor(R.color.profile_icon_background_grey_dark)
        lightBackgroundDefault =
            res.getColor(R.color.profile_icon_background_grey_light)
        darkForegroundDefault =
            res.getColor(R.color.profile_icon_foreground_grey_dark)
        lightForegroundDefault =
            res.getColor(R.color.profile_icon_foreground_grey_light)

        // color palettes
        val lightBackgroundPaletteTemp: IntArray =
            res.getIntArray(R.array.profile_icon_background_light)
        val darkBackgroundPaletteTemp: IntArray =
            res.getIntArray(R.array.profile_icon_background_dark)
        val lightForegroundPaletteTemp: IntArray =
            res.getIntArray(R.array.profile_icon_foreground_light)
        val darkForegroundPaletteTemp: IntArray =
            res.getIntArray(R.array.profile_icon_foreground_dark)
        // A palette pair is replaced only when the light palette is non-empty and both palettes
        // are the same size. This lets an id hash to the same slot in both themes. Otherwise the
        // previous pair stays.
        if (lightBackgroundPaletteTemp.isNotEmpty()
            && lightBackgroundPaletteTemp.size == darkBackgroundPaletteTemp.size
        ) {
            lightBackgroundPalette = lightBackgroundPaletteTemp
            darkBackgroundPalette = darkBackgroundPaletteTemp
        }
        if (lightForegroundPaletteTemp.isNotEmpty()
            && lightForegroundPaletteTemp.size == darkForegroundPaletteTemp.size
        ) {
            lightForegroundPalette = lightForegroundPaletteTemp
            darkForegroundPalette = darkForegroundPaletteTemp
        }
    }

    /**
     * Gets the default background color for specified theme.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The background color.
     */
    @JvmStatic
    fun getLightBackground(light: Boolean): Int {
        return if (light) lightBackgroundDefault else darkBackgroundDefault
    }

    /**
     * Gets the default foreground color for specified theme.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The foreground color.
     */
    @JvmStatic
    fun getLightForeground(light: Boolean): Int {
        return if (light) lightForegroundDefault else darkForegroundDefault
    }

    /**
     * Gets the "second" background color for the specified theme.
     * Falls back to the default background color if no resources are set.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The background color.
     */
    @JvmStatic
    fun getBackground2(light: Boolean): Int {
        return resources
            ?.getColor(if (light) R.color.profile_icon_background_2_light else R.color.profile_icon_background_2_dark)
            ?: getLightBackground(light)
    }

    /**
     * Gets the "second" foreground color for the specified theme.
     * Falls back to the default foreground color if no resources are set.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The foreground color.
     */
    @JvmStatic
    fun getForeground2(light: Boolean): Int {
        return resources?.getColor(if (light) R.color.profile_icon_foreground_2_light else R.color.profile_icon_foreground_2_dark)
            ?: getLightForeground(light)
    }

    /**
     * Gets the background color from palette for the specified theme and string identifier.
     * @param id
     * An identifier string used to select the color.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The background color.
     */
    @JvmStatic
    fun getBackgroundFor(id: String?, light: Boolean): Int {
        val c = if (light) lightBackgroundPalette else darkBackgroundPalette
        // hashIndex always returns a value from 0 to c.size - 1, so this index cannot go out of
        // bounds.
        return c[ProfileIconColors.hashIndex(id, c.size)]
    }

    /**
     * Gets the foreground color from palette for the specified theme and string identifier.
     * @param id
     * An identifier string used to select the color.
     * @param light
     * `true` for a light theme, `false` for a dark theme.
     * @return
     * The foreground color.
     */
    @JvmStatic
    fun getForegroundFor(id: String?, light: Boolean): Int {
        val c = if (light) lightForegroundPalette else darkForegroundPalette
        return c[ProfileIconColors.hashIndex(id, c.size)]
    }

    /**
     * Returns hash position for given string in given array size
     */
    private fun hashIndex(input: String?, size: Int): Int {
        var index = 0
        val bytes = StringUtils.toUtf8Bytes(input)
        // When there are no bytes the index stays 0, which selects the first palette entry.
        if (bytes != null) {
            for (i in bytes) {
                // A byte of 0x80 or above is negative here and toChar wraps it. For example, byte
                // -61 adds 65475.
                index += i.toInt().toChar().code
            }
        }
        // Example: "ab" gives 97 + 98 = 195, and with size 4 that is 195 % 4 = 3.
        index %= size
        // The sum can go negative only after Int overflow. Adding size brings the index back to
        // between 0 and size - 1.
        index = if (index < 0) size + index else index
        return index
    }
}
