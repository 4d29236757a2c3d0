/*
 * Builds TextView text decorated with a lock icon, optionally followed by a description on a new
 * line. The icon is sized from the view's text size and tinted from its text colors. When the text
 * is locked, buildDescribedText appends the icon as an ImageSpan and falls back to the bare text
 * if no icon can be loaded. The description is joined through ListViews.buildStyledText when the
 * view has text colors, and by plain concatenation otherwise.
 */
package com.seldezo.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView
import com.seldezo.core.cache.IconHelper

object LockedTextFormatter {

    @JvmStatic
    fun getLockIcon(view: TextView): Drawable? {
        return buildLockIcon(view, "ic_locked", false)
    }

    fun buildDescribedText(
        view: TextView,
        text: CharSequence,
        isLocked: Boolean,
        description: CharSequence?
    ): CharSequence {
        if (isLocked) {
            val icon = buildLockIcon(view, "ic_locked", true) ?: return text
            val sb = SpannableStringBuilder()
            sb.append(text)
            // The no-break space keeps the icon from wrapping apart from the text, and the x is
            // the one character the ImageSpan replaces.
            sb.append("\u00A0x")
            sb.setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), sb.length - 1, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return if (description == null) {
                sb.subSequence(0, sb.length)
            }
            else {
                val colors = view.textColors
                if (colors == null) {
                    sb.append("\n").append(description)
                    sb.subSequence(0, sb.length)
                }
                else {
                    ListViews.buildStyledText(
                        sb.subSequence(0, sb.length),
                        description,
                        "\n",
                        1f,
                        colors.getColorForState(intArrayOf(0), 0)
                    )
                }
            }
        }
        else if (description != null) {
            val colors = view.textColors
            return if (colors == null) {
                val sb = SpannableStringBuilder()
                sb.append(text).append("\n").append(description)
                sb.subSequence(0, sb.length)
            }
            else {
                ListViews.buildStyledText(
                    text,
                    description,
                    "\n",
                    1f,
                    colors.getColorForState(intArrayOf(0), 0)
                )
            }
        }
        return text
    }

    private fun buildLockIcon(view: TextView, key: String, half: Boolean): Drawable? {
        val size = view.textSize.toInt()
        val colors: ColorStateList? = view.textColors
        // Without text colors the plain drawable is loaded, so it stays untinted.
        val icon = if (colors == null) {
            IconHelper.IconFactory.loadDrawable(key, size)
        }
        else {
            IconHelper.IconFactory.createStateDrawable(
                key,
                colors.getColorForState(intArrayOf(android.R.attr.state_enabled), 0),
                0, 0, 0, 0,
                colors.getColorForState(intArrayOf(0), 0),
                size
            )
        }
        if (icon == null) {
            return null
        }
        // Example: a 40 px wide, 48 px tall icon gets 10 px of padding on each side, so its bounds
        // are 60 wide; in half mode sy is 4, the bottom inset is -4 and the height becomes 44.
        val sx = icon.intrinsicWidth / 4
        val sy = if (half) icon.intrinsicHeight / 12 else 0
        val d = InsetDrawable(icon, sx, 0, sx, -sy)
        d.setBounds(0, 0, 2 * sx + icon.intrinsicWidth, icon.intrinsicHeight - sy)
        return d
    }
}
