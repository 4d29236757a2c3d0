package com.seldezo.ui

import app.session.StringUtils

/**
 * An item in the app bar.
 */
data class AppBarItem(val id: Int, val text: String?, val mode: Int, val icon: String?, val buttonEvents: BoundsChangeListener?) {
    // Button events take no part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AppBarItem) {
            return false
        }
        // Text and icon are compared through Strings.compare instead of plain equality.
        return id == other.id && StringUtils.compareNullSafe(text, other.text) == 0 && mode == other.mode &&
            StringUtils.compareNullSafe(icon, other.icon) == 0
    }

    // Only fields compared with plain equality take part in the hash code.
    override fun hashCode(): Int {
        return 31 * id + mode
    }
}
