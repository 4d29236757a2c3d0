/*
 * Inflates a pager tab view and sets up its icon. A positive icon resource is set with equal left
 * and right margins of intWidthDp converted to pixels. With widthStrict, the icon's visibility
 * follows whether a resource was given; otherwise the layout's visibility is left alone.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lanrinex.pocid.R

@SuppressLint("InflateParams")
object ViewPagerTabFactory {

    @JvmStatic
    fun createTab(context: Context, iconRes: Int, intWidthDp: Int, widthStrict: Boolean): ViewPagerTabView {
        // Load layout
        val tabView =
            LayoutInflater.from(context).inflate(R.layout.view_pager_tab, null) as ViewPagerTabView

        // Init view
        val labelIconView = tabView.findViewById<View>(R.id.icon) as ImageView

        // Icon added?
        if (iconRes > 0) {
            labelIconView.setImageResource(iconRes)
            val layoutParams = labelIconView.layoutParams as LinearLayout.LayoutParams
            // Density conversion: for example, 8 dp at density 2.0 gives 16 px, and toInt drops
            // any fraction.
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, intWidthDp.toFloat(), context.resources.displayMetrics
            ).toInt()
            layoutParams.leftMargin = margin
            layoutParams.rightMargin = margin
        }

        // Update icon visibility
        if (widthStrict) {
            // Or-ing with false leaves the value unchanged, so showIcon is just iconRes > 0.
            // Visibility is only written when it differs from the target.
            val showIcon: Boolean = false or (iconRes > 0)
            if (labelIconView.visibility != View.VISIBLE && showIcon) {
                labelIconView.visibility = View.VISIBLE
            } else if (labelIconView.visibility != View.GONE && !showIcon) {
                labelIconView.visibility = View.GONE
            }
        }
        return tabView
    }
}
