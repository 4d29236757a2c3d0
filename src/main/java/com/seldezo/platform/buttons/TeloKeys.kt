/*
 * Maps PTT, P2, P3 and navigation broadcast actions to key codes for two supported device models,
 * and tells whether a hardware button's code is that model's PTT key. Every lookup goes through
 * the model getter, which lower-cases the device model and resolves it to one of the two model
 * strings. isSupported accepts a listed model, or any device where the LCD manager can be
 * acquired. Codes that depend on the model are -1 for any other model.
 */
package com.seldezo.platform.buttons

import com.seldezo.platform.AppGlobals
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.StringUtils
import com.seldezo.ui.lcd.LcdSupport

object TeloKeys {

    // Telo devices.
    private val supportedModels = listOf("telo_m5", "telo_te390")

    val pttKeyCode: Int
        get() = when (model) {
            "telo_m5" -> 281
            "telo_te390" -> 267
            else -> -1
        }

    fun keyCodeForAction(action: String): Int {
        if (!isSupported()) {
            // Unrecognized device.
            return -1
        }
        // For the first listed model, the PTT actions map to 283, while pttKeyCode, which
        // matchesButton compares against, is 281.
        return when (action) {
            "android.intent.action.PTT.down",
            "android.intent.action.PTT.up" -> when (model) {
                "telo_m5" -> 283
                "telo_te390" -> 266
                else -> -1
            }

            "com.android.action.KEYCODE_SURE" -> 11288
            "com.android.action.KEYCODE_FORWARD_NEW" -> 11286
            "com.android.action.KEYCODE_BACKWARD" -> 11287

            "android.intent.action.P2.down" -> p2KeyCode
            "android.intent.action.P3.down" -> p3KeyCode

            else -> -1
        }
    }

    val p2KeyCode: Int
        get() = when (model) {
            "telo_m5" -> 284
            "telo_te390" -> 11287
            else -> -1
        }

    val p3KeyCode: Int
        get() = when (model) {
            "telo_m5" -> 285
            "telo_te390" -> 11286
            else -> -1
        }

    private val model: String
        get() {
            val deviceModel =
                StringUtils.toLowerUs(DeviceInfo.getDeviceModel())
            // The device is also treated as a TE390 when the LCD manager can be acquired.
            return when {
                deviceModel.contains("telo_te390") -> "telo_te390"
                LcdSupport.acquireManager(AppGlobals.appContext) -> "telo_te390"
                deviceModel.contains("telo_m5") -> "telo_m5"
                else -> deviceModel
            }
        }

    fun matchesButton(button: HardwarePttButton): Boolean {
        if (!isSupported()) {
            return false
        }
        val key: Int = button.keyCode
        return key == pttKeyCode
    }

    fun isSupported(): Boolean {
        return supportedModels.contains(model) || LcdSupport.acquireManager(AppGlobals.appContext)
    }

    fun isTe390Key(key: Int): Boolean {
        return isSupported() && (model == "telo_te390" && key == pttKeyCode)
    }
}
