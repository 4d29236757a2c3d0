/*
 * Adjusts each child as the framework adds it, so a LinearLayout row is changed once, when
 * inflated content is attached and before it is measured.
 */
package com.seldezo.ui.control

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.menu.ListMenuItemView
import com.lanrinex.pocid.R
import com.seldezo.ui.ListViews

/**
 * [ListMenuItemView] that replaces the fixed height of its item layout with wrap content
 * and uses the theme's preferred dropdown item height as the minimum height.
 */
@SuppressLint("RestrictedApi")
class ListMenuItemViewEx : ListMenuItemView {
    @Suppress("RedundantConstructorKeyword")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("PrivateResource")
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is LinearLayout) {
            val params = child.layoutParams
            // Only fixed positive heights are replaced; MATCH_PARENT and WRAP_CONTENT are negative
            // constants and are left alone, as is a child without params.
            if (params != null && params.height > 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                val height = ListViews.getThemeDimensionPixelSize(context, R.attr.dropdownListPreferredItemHeight)
                // A non-positive result leaves the existing minimum height unchanged, so the row
                // may become shorter than its old fixed height.
                if (height > 0) {
                    child.minimumHeight = height
                }
            }
        }
    }
}
