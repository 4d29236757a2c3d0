package com.seldezo.platform.buttons

import android.os.Build

/**
 * Key codes for PTT intents broadcast by Alps devices.
 */
object AlpsKeyMapper {

    /**
     * Upper case, since the build model is upper-cased before the lookup.
     */
    private val alpsModels: Array<String> = arrayOf<String>(
        "N50A",
        "N55A",
        "N58A",
    )

    /**
     * Returns the key code for an intent action on a supported Alps model, or -1 otherwise.
     */
    fun keyCodeForAction(action: String): Int {
        // Ensure key codes only get swapped out if we're on an Alps device in addition to having
        // an Alps device action specified.
        if (Build.BRAND != "alps" || Build.MODEL.uppercase() !in alpsModels) {
            return -1
        }

        // PTT down and up share one key code, so the code alone cannot tell press from release.
        return when (action) {
            "android.intent.action.button1Key" -> 230
            "android.intent.action.button2Key" -> 231
            "android.intent.action.PTT.down",
            "android.intent.action.PTT.up" -> 229
            else -> -1
        }
    }
}
