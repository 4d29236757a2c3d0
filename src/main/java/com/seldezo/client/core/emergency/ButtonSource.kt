/*
 * Sources of an emergency button press; only SHIFT_START has startsShift set.
 */
package com.seldezo.client.core.emergency

enum class ButtonSource(val startsShift: Boolean) : EmergencyLabel {
    HARDWARE(false) { override fun label() = "hardware" },
    SCREEN(false) { override fun label() = "screen" },
    SHIFT_START(true) { override fun label() = "start_shift" }
}
