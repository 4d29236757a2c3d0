/*
 * Picks the PTT key code from the device model: 285 for XP5800, 224 for XP6700, and 284 for any
 * other model.
 */
package com.seldezo.platform.buttons

import com.seldezo.platform.DeviceInfo

fun pttKeyCodeForDevice(): Int {
    return when (DeviceInfo.getDeviceModel()) {
        "XP5800" -> 285
        "XP6700" -> 224
        else -> {
            284
        }
    }
}
