/*
 * Holds a shift's display name and optional large and small icon bytes; hasIcons is true when
 * either icon exists.
 */
package com.seldezo.ui.shifts

class ShiftRecord(val displayName: String, iconLarge: ByteArray?, iconSmall: ByteArray?) {
    private val largeIcon: ByteArray? = iconLarge
    private val smallIcon: ByteArray? = iconSmall

    val iconSmall get() = smallIcon
    val iconLarge get() = largeIcon

    fun hasIcons() = largeIcon != null || smallIcon != null
}
