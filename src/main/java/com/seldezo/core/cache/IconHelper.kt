/*
 * Resolves named raw SVG icon resources into drawables, bitmaps and view images, colored by an
 * IconStyle and the current light or dark setting. IconHelper's members forward to IconFactory,
 * often under several alias names, so both entry points give the same results. Each load looks up
 * the raw resource id by name and reads the palette for the style: primary, orange, green, blue,
 * grey and red, a contrast color and a shadow radius. It then hands these, with the density, to
 * SvgDrawable or SvgRenderer. Colors are resolved at load time, so a theme change affects only
 * icons loaded afterwards. IconTheme.combine maps a color family onto its theme-following, dark or
 * light variant.
 */
package com.seldezo.core.cache

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.drawing.view.ViewRendering
import com.seldezo.core.AppState
import com.seldezo.core.ColorIds
import com.seldezo.core.Dimens
import com.seldezo.core.cache.IconStyle.*
import com.seldezo.ui.ImageButtonEx
import com.seldezo.ui.ImageViewEx
import com.seldezo.ui.ProfileImageView
import com.seldezo.ui.TextViewEx

object IconHelper {
	/**
	 * True only for an SvgDrawable whose rasterized flag is still false; any other drawable, and
	 * null, give false. This is the same test as IconFactory.isPendingIcon.
	 */
	@JvmStatic
	fun isPendingIcon(drawable: Drawable?): Boolean {
		return drawable is SvgDrawable && !drawable.rasterized
	}

	/**
	 * Passes the view to ViewRendering.prepare; the icon setters call this for pending icons
	 * before attaching them to views outside the app's own view classes.
	 */
	@JvmStatic
	fun unbindView(view: View) {
		ViewRendering.prepare(view)
	}

	/**
	 * Empties SvgRenderer.cache, reached through the renderer's name rather than an instance, so
	 * the clear applies to every caller at once.
	 */
	@JvmStatic
	fun clearCache() {
		SvgRenderer.cache.clear()
	}

	/**
	 * Returns false only when view is null. Otherwise it returns true even if name matches no raw
	 * resource, and in that case the view's image or background is set to null.
	 */
	@JvmStatic
	@JvmOverloads
	fun setIcon(view: View?, name: String?, style: IconStyle? = IconStyle.DEFAULT, density: Int = 0): Boolean {
		return IconFactory.setIcon(view, name, style, density)
	}

	/**
	 * Replaces only the start compound drawable and keeps the style's primary color, since the
	 * override passed on is null.
	 */
	@JvmStatic
	@JvmOverloads
	fun setTextIcon(view: TextView?, name: String?, style: IconStyle? = IconStyle.DEFAULT, density: Int = 0): Boolean {
		return IconFactory.setTextIcon(view, name, style, density, null)
	}

	/**
	 * No check on the resource id happens on this path, so an unknown name still reaches
	 * SvgRenderer as id 0 instead of giving null as the drawable loaders do.
	 */
	@JvmStatic
	fun loadBitmap(name: String?, style: IconStyle?, density: Int): Bitmap? {
		return IconFactory.loadBitmap(name, style, density)
	}

	/**
	 * Uses DEFAULT style, density 0 and the cached flag; returns null when the name is null, empty
	 * or not a raw resource.
	 */
	@JvmStatic
	fun loadDrawable(name: String?): Drawable? {
		return IconFactory.loadDrawable(name)
	}

	@JvmStatic
	fun loadDrawable(name: String?, style: IconStyle?): Drawable? {
		return IconFactory.loadDrawable(name, style)
	}

	/**
	 * A null style makes every palette color 0 and the shadow 0f, so the icon gets no style
	 * coloring.
	 */
	@JvmStatic
	fun loadDrawable(name: String?, style: IconStyle?, density: Int): Drawable? {
		return IconFactory.loadDrawable(name, style, density)
	}

	// The names the screens call the same IconFactory members by.
	@JvmStatic
	fun getDrawable(name: String?): Drawable? = IconFactory.loadDrawable(name)

	@JvmStatic
	fun getIcon(name: String?, style: IconStyle?): Drawable? = IconFactory.loadDrawable(name, style)

	/**
	 * A colorOverride of 0 keeps the style's primary color. Any other value replaces only the
	 * primary, and orange, green, blue, grey and red still come from the style.
	 */
	@JvmStatic
	fun getIcon(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Drawable? =
		IconFactory.loadDrawable(name, style, density, colorOverride)

	/**
	 * size is truncated, not rounded, and used as the density: 2.9f gives 2, and 0.5f gives 0, the
	 * same density the overloads without one use.
	 */
	@JvmStatic
	fun getSizedIcon(name: String?, style: IconStyle?, size: Float): Drawable? = IconFactory.loadDrawable(name, style, size.toInt())

	/**
	 * Colors come only from style, exactly as with getIcon(name, style); nothing further is
	 * tinted.
	 */
	@JvmStatic
	fun loadTintedDrawable(name: String?, style: IconStyle?): Drawable? = IconFactory.loadDrawable(name, style)

	/**
	 * Builds the SvgDrawable with its cache flag false, the same as loadDrawableUncached.
	 */
	@JvmStatic
	fun createIcon(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Drawable? =
		IconFactory.loadDrawableUncached(name, style, density, colorOverride)

	@JvmStatic
	fun loadDrawableUncached(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Drawable? =
		IconFactory.loadDrawableUncached(name, style, density, colorOverride)

	/**
	 * The icon in [normalColor] when enabled and in [disabledColor] otherwise; a color of 0 leaves
	 * that state out.
	 */
	@JvmStatic
	fun iconWithTint(name: String?, normalColor: Int, selectedColor: Int, pressedColor: Int, focusedColor: Int,
		checkedColor: Int, disabledColor: Int, density: Int): Drawable =
		IconFactory.createStateDrawable(name, normalColor, selectedColor, pressedColor, focusedColor, checkedColor, disabledColor, density)

	/**
	 * These three setters are identical and use density 0; setTintedIcon applies no color beyond
	 * what the style gives.
	 */
	@JvmStatic
	fun setStyledIcon(view: View?, name: String?, style: IconStyle?): Boolean = IconFactory.setIcon(view, name, style)

	@JvmStatic
	fun setIconStyled(view: View?, name: String?, style: IconStyle?): Boolean = IconFactory.setIcon(view, name, style)

	@JvmStatic
	fun setTintedIcon(view: View?, name: String?, style: IconStyle?): Boolean = IconFactory.setIcon(view, name, style)

	/**
	 * Uses DEFAULT style and density 0.
	 */
	@JvmStatic
	fun setImageIcon(view: View?, name: String?): Boolean = IconFactory.setIcon(view, name)

	/**
	 * size is truncated to Int as in getSizedIcon, then used as the density.
	 */
	@JvmStatic
	fun setIconWithSize(view: View?, name: String?, style: IconStyle?, size: Float): Boolean =
		IconFactory.setIcon(view, name, style, size.toInt())

	@JvmStatic
	fun setIconSized(view: View?, name: String?, style: IconStyle?, size: Int): Boolean = IconFactory.setIcon(view, name, style, size)

	@JvmStatic
	fun applyIcon(view: View?, name: String?, style: IconStyle?, density: Int): Boolean = IconFactory.setIcon(view, name, style, density)

	/**
	 * A true result is the case in which the setters call ViewRendering.prepare, the same call
	 * setupView makes.
	 */
	@JvmStatic
	fun needsViewSetup(drawable: Drawable?): Boolean = IconFactory.isPendingIcon(drawable)

	@JvmStatic
	fun setupView(view: View) = IconFactory.unbindView(view)

	/**
	 * These color getters return 0 for a null style and read the current theme on each call.
	 */
	@JvmStatic
	fun getOrangeColor(style: IconStyle?): Int = IconFactory.getOrangeColor(style)

	@JvmStatic
	fun getGreenColor(style: IconStyle?): Int = IconFactory.getGreenColor(style)

	@JvmStatic
	fun getBlueColor(style: IconStyle?): Int = IconFactory.getBlueColor(style)

	@JvmStatic
	fun getGreyColor(style: IconStyle?): Int = IconFactory.getGreyColor(style)

	/**
	 * Holds no state of its own. Every value is read from AppState's context and config on each
	 * call, so results follow the current theme and resources.
	 */
	object IconFactory {

		// Resolves the full palette for style and renders straight to a Bitmap through
		// SvgRenderer. Unlike createDrawable, it has no null short-circuit when the resource id is
		// 0.
		@JvmStatic
		fun loadBitmap(name: String?, style: IconStyle?, density: Int): Bitmap? {
			val color = getPrimaryColor(style)
			val color2 = getOrangeColor(style)
			val color3 = getGreenColor(style)
			val color4 = getBlueColor(style)
			val color5 = getGreyColor(style)
			val color6 = getRedColor(style)
			val contrastColor = getContrastColor(style)
			val shadowRadius = getShadowSize(style)
			val context = AppState.getAppContext()
			return SvgRenderer.loadBitmap(
				color,
				color2,
				color3,
				color4,
				color5,
				color6,
				contrastColor,
				shadowRadius,
				density,
				context,
				getRawResourceId(name)
			)
		}

		// Identical to loadBitmap except that a nonzero colorOverride replaces the primary color;
		// an override of 0 keeps getPrimaryColor(style).
		@JvmStatic
		fun loadBitmapWithColor(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Bitmap? {
			val color = if (colorOverride != 0) colorOverride else getPrimaryColor(
				style
			)
			val color2 = getOrangeColor(style)
			val color3 = getGreenColor(style)
			val color4 = getBlueColor(style)
			val color5 = getGreyColor(style)
			val color6 = getRedColor(style)
			val contrastColor = getContrastColor(style)
			val shadowRadius = getShadowSize(style)
			val context = AppState.getAppContext()
			return SvgRenderer.loadBitmap(
				color,
				color2,
				color3,
				color4,
				color5,
				color6,
				contrastColor,
				shadowRadius,
				density,
				context,
				getRawResourceId(name)
			)
		}

		// Every loadDrawable overload funnels into createDrawable with cached true. A missing
		// style argument means DEFAULT, and a missing density or override means 0.
		@JvmStatic
		fun loadDrawable(name: String?): Drawable? {
			return createDrawable(name, IconStyle.DEFAULT, 0, 0, true)
		}

		@JvmStatic
		fun loadDrawable(name: String?, density: Int): Drawable? {
			return createDrawable(name, IconStyle.DEFAULT, density, 0, true)
		}

		@JvmStatic
		fun loadDrawable(name: String?, style: IconStyle?): Drawable? {
			return createDrawable(name, style, 0, 0, true)
		}

		@JvmStatic
		fun loadDrawable(name: String?, style: IconStyle?, density: Int): Drawable? {
			return createDrawable(name, style, density, 0, true)
		}

		@JvmStatic
		fun loadDrawable(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Drawable? {
			return createDrawable(name, style, density, colorOverride, true)
		}

		// Only this path passes false for SvgDrawable's cache flag.
		@JvmStatic
		fun loadDrawableUncached(name: String?, style: IconStyle?, density: Int, colorOverride: Int): Drawable? {
			return createDrawable(name, style, density, colorOverride, false)
		}

		@JvmStatic
		fun getIcon(name: String?): Drawable? = loadDrawable(name)

		@JvmStatic
		fun setTintedIcon(view: View?, name: String?, style: IconStyle?, density: Int): Boolean = setIcon(view, name, style, density)

		// Resolves all eight palette values first, then the raw id. A null, empty or unknown name
		// yields null instead of a drawable, so callers must accept null.
		private fun createDrawable(name: String?, style: IconStyle?, density: Int, colorOverride: Int, cached: Boolean): Drawable? {
			var color = 0
			// 0 doubles as "no override", so the color value 0 itself can never be chosen as the
			// primary through this parameter.
			if (colorOverride != 0) {
				color = colorOverride
			} else {
				color = getPrimaryColor(
					style
				)
			}
			val color2 = getOrangeColor(style)
			val color3 = getGreenColor(style)
			val color4 = getBlueColor(style)
			val color5 = getGreyColor(style)
			val color6 = getRedColor(style)
			val contrastColor = getContrastColor(style)
			val shadowRadius = getShadowSize(style)
			val context = AppState.getAppContext()
			val rawResourceId = getRawResourceId(name)
			return if (rawResourceId == 0) null else SvgDrawable(
				color,
				color2,
				color3,
				color4,
				color5,
				color6,
				contrastColor,
				shadowRadius,
				density,
				cached,
				context,
				rawResourceId
			)
		}

		// Looks the name up as a raw resource of the app package through Resources.getIdentifier,
		// which returns 0 when no such resource exists; null and empty names skip the lookup and
		// also give 0.
		private fun getRawResourceId(name: String?): Int {
			if (name == null || name.length == 0) {
				return 0
			}
			var id = 0
			val res = AppState.getAppContext().getResources()
			id = res.getIdentifier(name, "raw", AppState.getAppContext().getPackageName())
			return id
		}

		// Returns a resolved color int, not a resource id, and a null style gives 0.
		// Theme-following styles pick the light variant on a dark theme and the dark one
		// otherwise. For example, DEFAULT on a dark theme reads ColorIds.ic_light, while the
		// _INVERSE styles swap the pair. Fixed styles such as WHITE or BLUE_DARK ignore the theme.
		@JvmStatic
		fun getPrimaryColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				// DEFAULT_PASTEL shares DEFAULT's primary; it differs only in the orange, red and
				// blue lookups below.
				DEFAULT, DEFAULT_PASTEL -> id = if (isDarkTheme) ColorIds.ic_light else ColorIds.ic_dark
				DEFAULT_INVERSE -> id = if (isDarkTheme) ColorIds.ic_dark else ColorIds.ic_light
				DEFAULT_PRIMARY -> id = if (isDarkTheme) ColorIds.ic_primary_light else ColorIds.ic_primary_dark
				DEFAULT_PRIMARY_INVERSE -> id = if (isDarkTheme) ColorIds.ic_primary_dark else ColorIds.ic_primary_light
				DEFAULT_SECONDARY -> id = if (isDarkTheme) ColorIds.ic_secondary_light else ColorIds.ic_secondary_dark
				DEFAULT_SECONDARY_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_secondary_dark else ColorIds.ic_secondary_light
				APPBAR -> id = if (isDarkTheme) ColorIds.ic_appbar_light else ColorIds.ic_appbar_dark
				APPBAR_INVERSE -> id = if (isDarkTheme) ColorIds.ic_appbar_dark else ColorIds.ic_appbar_light
				// The _WITH_SHADOW and _WITH_GLOW variants share the plain color here and differ
				// only in getContrastColor and getShadowSize.
				WHITE, WHITE_WITH_SHADOW -> id = ColorIds.ic_white
				BLACK, BLACK_WITH_GLOW -> id = ColorIds.ic_black
				DARK -> id = ColorIds.ic_dark
				LIGHT -> id = ColorIds.ic_light
				DARK_SECONDARY -> id = ColorIds.ic_secondary_dark
				LIGHT_SECONDARY -> id = ColorIds.ic_secondary_light
				ORANGE -> id =
					if (isDarkTheme) ColorIds.ic_orange_light else ColorIds.ic_orange_dark
				ORANGE_DARK -> id = ColorIds.ic_orange_dark
				ORANGE_LIGHT -> id = ColorIds.ic_orange_light
				GREEN -> id = if (isDarkTheme) ColorIds.ic_green_light else ColorIds.ic_green_dark
				GREEN_DARK -> id = ColorIds.ic_green_dark
				GREEN_LIGHT -> id = ColorIds.ic_green_light
				TEAL -> id = if (isDarkTheme) ColorIds.ic_teal_light else ColorIds.ic_teal_dark
				TEAL_DARK -> id = ColorIds.ic_teal_dark
				TEAL_LIGHT -> id = ColorIds.ic_teal_light
				BLUE -> id = if (isDarkTheme) ColorIds.ic_blue_light else ColorIds.ic_blue_dark
				BLUE_DARK -> id = ColorIds.ic_blue_dark
				BLUE_LIGHT -> id = ColorIds.ic_blue_light
				GREY -> id = if (isDarkTheme) ColorIds.ic_grey_light else ColorIds.ic_grey_dark
				GREY_DARK -> id = ColorIds.ic_grey_dark
				GREY_LIGHT -> id = ColorIds.ic_grey_light
				RED -> id = if (isDarkTheme) ColorIds.ic_red_light else ColorIds.ic_red_dark
				RED_DARK -> id = ColorIds.ic_red_dark
				RED_LIGHT -> id = ColorIds.ic_red_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// True whenever the config's light-theme flag is false. It is read fresh on each access,
		// so icons loaded after a switch get the new palette, while drawables built earlier were
		// given the old colors as plain ints.
		@JvmStatic
		val isDarkTheme: Boolean
			get() = !AppState.getConfig().getLightTheme().value

		// Styles fall into four groups. The plain families and DEFAULT, PRIMARY, SECONDARY and
		// APPBAR follow the theme, and the _INVERSE styles swap it. The WHITE, DARK and *_DARK
		// group is fixed dark, and the BLACK, LIGHT and *_LIGHT group is fixed light. Only
		// DEFAULT_PASTEL picks the pastel pair.
		@JvmStatic
		fun getOrangeColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				DEFAULT, DEFAULT_PRIMARY, DEFAULT_SECONDARY, APPBAR, ORANGE, GREEN, TEAL, BLUE, GREY, RED -> id =
					if (isDarkTheme) ColorIds.ic_orange_light else ColorIds.ic_orange_dark
				DEFAULT_INVERSE, DEFAULT_PRIMARY_INVERSE, DEFAULT_SECONDARY_INVERSE, APPBAR_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_orange_dark else ColorIds.ic_orange_light
				DEFAULT_PASTEL -> id = if (isDarkTheme) ColorIds.ic_orange_pastel_light else {
					ColorIds.ic_orange_pastel_dark
				}
				WHITE, WHITE_WITH_SHADOW, DARK, DARK_SECONDARY, ORANGE_DARK, GREEN_DARK, TEAL_DARK, BLUE_DARK, GREY_DARK, RED_DARK -> id =
					ColorIds.ic_orange_dark
				BLACK, BLACK_WITH_GLOW, LIGHT, LIGHT_SECONDARY, ORANGE_LIGHT, GREEN_LIGHT, TEAL_LIGHT, BLUE_LIGHT, GREY_LIGHT, RED_LIGHT -> id =
					ColorIds.ic_orange_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// Uses the same grouping as getOrangeColor, except that DEFAULT_PASTEL is treated like
		// DEFAULT, since no pastel green is used.
		@JvmStatic
		fun getGreenColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				DEFAULT, DEFAULT_PRIMARY, DEFAULT_SECONDARY, DEFAULT_PASTEL, APPBAR, ORANGE, GREEN, TEAL, BLUE, GREY, RED -> id =
					if (isDarkTheme) ColorIds.ic_green_light else ColorIds.ic_green_dark
				DEFAULT_INVERSE, DEFAULT_PRIMARY_INVERSE, DEFAULT_SECONDARY_INVERSE, APPBAR_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_green_dark else ColorIds.ic_green_light
				WHITE, WHITE_WITH_SHADOW, DARK, DARK_SECONDARY, ORANGE_DARK, GREEN_DARK, TEAL_DARK, BLUE_DARK, GREY_DARK, RED_DARK -> id =
					ColorIds.ic_green_dark
				BLACK, BLACK_WITH_GLOW, LIGHT, LIGHT_SECONDARY, ORANGE_LIGHT, GREEN_LIGHT, TEAL_LIGHT, BLUE_LIGHT, GREY_LIGHT, RED_LIGHT -> id =
					ColorIds.ic_green_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// Uses the same grouping as getOrangeColor, including a pastel pair for DEFAULT_PASTEL.
		@JvmStatic
		fun getRedColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				DEFAULT, DEFAULT_PRIMARY, DEFAULT_SECONDARY, APPBAR, ORANGE, GREEN, TEAL, BLUE, GREY, RED -> id =
					if (isDarkTheme) ColorIds.ic_red_light else ColorIds.ic_red_dark
				DEFAULT_INVERSE, DEFAULT_PRIMARY_INVERSE, DEFAULT_SECONDARY_INVERSE, APPBAR_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_red_dark else ColorIds.ic_red_light
				DEFAULT_PASTEL -> id = if (isDarkTheme) ColorIds.ic_red_pastel_light else ColorIds.ic_red_pastel_dark
				WHITE, WHITE_WITH_SHADOW, DARK, DARK_SECONDARY, ORANGE_DARK, GREEN_DARK, TEAL_DARK, BLUE_DARK, GREY_DARK, RED_DARK -> id =
					ColorIds.ic_red_dark
				BLACK, BLACK_WITH_GLOW, LIGHT, LIGHT_SECONDARY, ORANGE_LIGHT, GREEN_LIGHT, TEAL_LIGHT, BLUE_LIGHT, GREY_LIGHT, RED_LIGHT -> id =
					ColorIds.ic_red_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// Uses the same grouping as getOrangeColor, with its own pastel pair for DEFAULT_PASTEL.
		@JvmStatic
		fun getBlueColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				DEFAULT, DEFAULT_PRIMARY, DEFAULT_SECONDARY, APPBAR, ORANGE, GREEN, TEAL, BLUE, GREY, RED -> id =
					if (isDarkTheme) ColorIds.ic_blue_light else ColorIds.ic_blue_dark
				DEFAULT_INVERSE, DEFAULT_PRIMARY_INVERSE, DEFAULT_SECONDARY_INVERSE, APPBAR_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_blue_dark else ColorIds.ic_blue_light
				DEFAULT_PASTEL -> id =
					if (isDarkTheme) ColorIds.ic_blue_pastel_light else ColorIds.ic_blue_pastel_dark
				WHITE, WHITE_WITH_SHADOW, DARK, DARK_SECONDARY, ORANGE_DARK, GREEN_DARK, TEAL_DARK, BLUE_DARK, GREY_DARK, RED_DARK -> id =
					ColorIds.ic_blue_dark
				BLACK, BLACK_WITH_GLOW, LIGHT, LIGHT_SECONDARY, ORANGE_LIGHT, GREEN_LIGHT, TEAL_LIGHT, BLUE_LIGHT, GREY_LIGHT, RED_LIGHT -> id =
					ColorIds.ic_blue_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// As in getGreenColor, DEFAULT_PASTEL falls in with DEFAULT and gets no pastel variant.
		@JvmStatic
		fun getGreyColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			var id: Int
			when (style) {
				DEFAULT, DEFAULT_PRIMARY, DEFAULT_SECONDARY, DEFAULT_PASTEL, APPBAR, ORANGE, GREEN, TEAL, BLUE, GREY, RED -> id =
					if (isDarkTheme) ColorIds.ic_grey_light else ColorIds.ic_grey_dark
				DEFAULT_INVERSE, DEFAULT_PRIMARY_INVERSE, DEFAULT_SECONDARY_INVERSE, APPBAR_INVERSE -> id =
					if (isDarkTheme) ColorIds.ic_grey_dark else ColorIds.ic_grey_light
				WHITE, WHITE_WITH_SHADOW, DARK, DARK_SECONDARY, ORANGE_DARK, GREEN_DARK, TEAL_DARK, BLUE_DARK, GREY_DARK, RED_DARK -> id =
					ColorIds.ic_grey_dark
				BLACK, BLACK_WITH_GLOW, LIGHT, LIGHT_SECONDARY, ORANGE_LIGHT, GREEN_LIGHT, TEAL_LIGHT, BLUE_LIGHT, GREY_LIGHT, RED_LIGHT -> id =
					ColorIds.ic_grey_light
				else -> throw NoWhenBranchMatchedException()
			}
			return AppState.getAppContext().getResources().getColor(id)
		}

		// Nonzero only for two styles: WHITE_WITH_SHADOW gets black and BLACK_WITH_GLOW gets
		// white, the opposite of each one's primary. Every other style gives 0.
		@JvmStatic
		fun getContrastColor(style: IconStyle?): Int {
			if (style == null) {
				return 0
			}
			return when (style) {
				WHITE_WITH_SHADOW -> AppState.getAppContext().getResources()
					.getColor(ColorIds.ic_black)
				BLACK_WITH_GLOW -> AppState.getAppContext().getResources()
					.getColor(ColorIds.ic_white)
				else -> 0
			}
		}

		// Nonzero only for WHITE_WITH_SHADOW and BLACK_WITH_GLOW, and only when
		// Dimens.icon_shadow_size is a nonzero id that resolves. A null context, or any Throwable
		// from getDimension, yields 0f. getDimension returns pixels already scaled for the
		// display.
		@JvmStatic
		fun getShadowSize(style: IconStyle?): Float {
			if (style == null) {
				return 0f
			}
			when (style) {
				WHITE_WITH_SHADOW, BLACK_WITH_GLOW -> {}
				else -> return 0f
			}
			if (Dimens.icon_shadow_size != 0) {
				val resources = AppState.getAppContext()
					?.getResources() ?: return 0f
				try {
					return resources.getDimension(Dimens.icon_shadow_size)
				} catch (ignored: Throwable) {
				}
			}
			return 0f
		}

		// A null view returns false before anything is loaded; otherwise applyDrawable reports
		// true whether or not a drawable was found.
		@JvmStatic
		@JvmOverloads
		fun setIcon(view: View?, name: String?, style: IconStyle? = IconStyle.DEFAULT, density: Int = 0): Boolean {
			if (view == null) return false
			return applyDrawable(view, loadDrawable(name, style, density))
		}

		// Takes the SVG from data rather than from a raw resource. Every palette value comes from
		// a null style, so all are 0 and the shadow is 0f, with density 0 and the cache flag true.
		@JvmStatic
		fun setBytesIcon(view: View?, data: ByteArray, style: IconStyle?): Boolean {
			if (view == null) return false
			// Icons built from raw data are drawn without any style colors.
			val color = getPrimaryColor(null)
			val color2 = getOrangeColor(null)
			val color3 = getGreenColor(null)
			val color4 = getBlueColor(null)
			val color5 = getGreyColor(null)
			val color6 = getRedColor(null)
			val contrastColor = getContrastColor(null)
			val shadowSize = getShadowSize(null)
			val context = AppState.getAppContext()
			val drawable: SvgDrawable = SvgDrawable(
				color,
				color2,
				color3,
				color4,
				color5,
				color6,
				contrastColor,
				shadowSize,
				0,
				true,
				context,
				data
			)
			return applyDrawable(view, drawable)
		}

		// StateListDrawable shows the first added entry whose states all match, so the order here
		// sets priority: pressed, selected, focused, checked, enabled, then the fallback. For
		// example, an enabled, pressed view shows pressedColor. With enabledColor set, a disabled
		// view falls to defaultColor. Each entry is a separate loadDrawable with a null style, so
		// only the primary color is set.
		@JvmStatic
		fun createStateDrawable(
			name: String?,
			enabledColor: Int,
			selectedColor: Int,
			pressedColor: Int,
			focusedColor: Int,
			checkedColor: Int,
			defaultColor: Int,
			density: Int
		): Drawable {
			val result = StateListDrawable()
			if (pressedColor != 0) {
				val state = intArrayOf(android.R.attr.state_pressed)
				result.addState(state, loadDrawable(name, null, density, pressedColor))
			}
			if (selectedColor != 0) {
				val state = intArrayOf(android.R.attr.state_selected)
				result.addState(state, loadDrawable(name, null, density, selectedColor))
			}
			if (focusedColor != 0) {
				val state = intArrayOf(android.R.attr.state_focused)
				result.addState(state, loadDrawable(name, null, density, focusedColor))
			}
			if (checkedColor != 0) {
				val state = intArrayOf(android.R.attr.state_checked)
				result.addState(state, loadDrawable(name, null, density, checkedColor))
			}
			if (enabledColor != 0) {
				val state = intArrayOf(android.R.attr.state_enabled)
				result.addState(state, loadDrawable(name, null, density, enabledColor))
			}
			if (defaultColor != 0) {
				// An empty state set matches every state, so it has to be added last or it would
				// hide every entry after it.
				val state = intArrayOf()
				result.addState(state, loadDrawable(name, null, density, defaultColor))
			}
			// Bounds are taken from the intrinsic size at this point, so the result can be drawn
			// or used as a compound drawable without the caller sizing it.
			result.setBounds(0, 0, result.intrinsicWidth, result.intrinsicHeight)
			return result
		}

		// A null colorOverride and 0 give the same drawable, since createDrawable treats 0 as no
		// override. The top, end and bottom drawables are read first and passed back, so only the
		// start slot changes, and a null result clears it.
		@JvmStatic
		fun setTextIcon(view: TextView?, name: String?, style: IconStyle? = IconStyle.DEFAULT, density: Int = 0, colorOverride: Int? = null): Boolean {
			if (view == null) return false
			val result = if (colorOverride != null) loadDrawable(
				name,
				style,
				density,
				colorOverride
			) else loadDrawable(name, style, density)
			val drawables =
				TextViewCompat.getCompoundDrawablesRelative(view)
			// TextViewEx instances skip prepare, as in applyDrawable; other text views get it only
			// for a not-yet-rasterized SvgDrawable.
			if (view !is TextViewEx) {
				if (isPendingIcon(result)) {
					unbindView(view)
				}
			}
			TextViewCompat.setCompoundDrawablesRelative(
				view,
				result,
				drawables[1],
				drawables[2],
				drawables[3]
			)
			return true
		}

		@JvmStatic
		fun isPendingIcon(drawable: Drawable?): Boolean {
			return drawable is SvgDrawable && !drawable.rasterized
		}

		// Both public callers reject a null view first. ImageViewEx, ImageButtonEx, TextViewEx and
		// ProfileImageView skip ViewRendering.prepare; any other view gets it before a pending
		// SvgDrawable is attached.
		private fun applyDrawable(view: View?, drawable: Drawable?): Boolean {
			if (view !is ImageViewEx) {
				if (view !is ImageButtonEx) {
					if (view !is TextViewEx) {
						if (view !is ProfileImageView) {
							if (isPendingIcon(drawable)) {
								unbindView(view!!)
							}
						}
					}
				}
			}
			// ImageView subclasses receive the drawable as their image; every other view gets it
			// as its background.
			if (view is ImageView) {
				(view as ImageView?)!!.setImageDrawable(drawable)
			} else {
				view!!.setBackgroundDrawable(drawable)
			}
			// Always true once here, even when drawable is null and the image or background is
			// simply cleared.
			return true
		}

		@JvmStatic
		fun unbindView(view: View) {
			ViewRendering.prepare(view)
		}
	}

	/**
	 * An immutable pair of name and style; the private constructor means instances come only from
	 * create.
	 */
	class IconRequest private constructor(val name: String?, val style: IconStyle?)  {

		companion object {
			@JvmStatic
			fun create(name: String?, style: IconStyle?): IconRequest {
				return IconRequest(name, style)
			}
		}

	}

	/**
	 * The theme axis that combine applies to the color-family styles: theme-following, forced dark
	 * or forced light.
	 */
	enum class IconTheme {
		/**
		 * Uses the app theme.
		 */
		DEFAULT,

		/**
		 * Dark icons.
		 */
		DARK,

		/**
		 * Light icons.
		 */
		LIGHT;

		companion object {
			/**
			 * Applies [theme] to [iconStyle].
			 */
			@JvmStatic
			fun combine(iconStyle: IconStyle?, theme: IconTheme?): IconStyle? {
				// Null in either argument gives null rather than the unchanged style.
				if (iconStyle == null || theme == null) {
					return null
				}
				// Any member of a family maps to the variant for theme: BLUE_LIGHT with DARK gives
				// BLUE_DARK, and with DEFAULT gives BLUE. Styles outside the six families, such as
				// WHITE or APPBAR, come back unchanged whatever the theme.
				return when (iconStyle) {
					ORANGE, ORANGE_DARK, ORANGE_LIGHT -> when (theme) {
						DEFAULT -> ORANGE
						DARK -> ORANGE_DARK
						LIGHT -> ORANGE_LIGHT
					}
					GREEN, GREEN_DARK, GREEN_LIGHT -> when (theme) {
						DEFAULT -> GREEN
						DARK -> GREEN_DARK
						LIGHT -> GREEN_LIGHT
					}
					TEAL, TEAL_DARK, TEAL_LIGHT -> when (theme) {
						DEFAULT -> TEAL
						DARK -> TEAL_DARK
						LIGHT -> TEAL_LIGHT
					}
					BLUE, BLUE_DARK, BLUE_LIGHT -> when (theme) {
						DEFAULT -> BLUE
						DARK -> BLUE_DARK
						LIGHT -> BLUE_LIGHT
					}
					GREY, GREY_DARK, GREY_LIGHT -> when (theme) {
						DEFAULT -> GREY
						DARK -> GREY_DARK
						LIGHT -> GREY_LIGHT
					}
					RED, RED_DARK, RED_LIGHT -> when (theme) {
						DEFAULT -> RED
						DARK -> RED_DARK
						LIGHT -> RED_LIGHT
					}
					else -> iconStyle
				}
			}
		}
	}

}
