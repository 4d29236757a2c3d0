/*
 * Contract for an expandable panel that can be opened, collapsed, refreshed and linked to toggle
 * buttons.
 */
package com.seldezo.ui

import android.widget.ImageButton

interface PanelController {
    fun isExpanded(): Boolean
    fun setExpanded(open: Boolean, animate: Boolean, minimalistic: Boolean)
    fun attachButton(button: ImageButton?)
    fun detachButton(button: ImageButton?)
    fun refresh()
    fun collapse()
}
