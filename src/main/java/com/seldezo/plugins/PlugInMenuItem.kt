/*
 * Holds one plugin menu entry: its id, icon string and style, and the callback run on selection.
 */
package com.seldezo.plugins

import com.seldezo.core.cache.IconStyle

class PlugInMenuItem(
    val itemId: Int,
    val icon: String,
    val iconType: IconStyle,
    val doMenu: () -> Boolean
)
