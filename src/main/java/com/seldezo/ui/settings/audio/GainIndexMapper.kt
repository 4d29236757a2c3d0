/*
 * Converts a value for the owner AudioSettingsViewModel by type: 0 and 1 subtract 20, so 20
 * becomes 0 and 35 becomes 15. A null value or any other type throws.
 */
package com.seldezo.ui.settings.audio

class GainIndexMapper(val type: Int, val owner: Any) : (Int?) -> Any? {
    override fun invoke(int: Int?): Any? {
        when (type) {
            0 -> (owner as AudioSettingsViewModel).run { return int!! - 20 }
            1 -> (owner as AudioSettingsViewModel).run { return int!! - 20 }
            // Here the index picks a mode through indexToMode.
            2 -> (owner as AudioSettingsViewModel).run { return indexToMode(int!!) }
            else -> throw NullPointerException()
        }
    }
}
