/*
 * Maps broadcast actions to key codes on one device brand, returning -1 on any other brand or for
 * an unknown action. The up and down actions of each pair share one code, from 229 to 233, so the
 * code alone does not tell a press from a release.
 */
package com.seldezo.platform.buttons

import android.os.Build

/**
 * Key codes for intents broadcast by Inrico devices.
 */
internal object InricoKeys {

    fun keyCodeForAction(action: String): Int {
        if (Build.BRAND != "Inrico") {
            // Unrecognized device.
            return -1
        }

        return when (action) {
            "com.dfl.a9.camup",
            "com.dfl.a9.camdown" -> 229
            "com.android.extKey.voice.up",
            "com.android.extKey.voice.down" -> 230
            "com.android.extKey.one.up",
            "com.android.extKey.one.down" -> 231
            "com.android.extKey.two.up",
            "com.android.extKey.two.down" -> 232
            "com.android.extKey.three.up",
            "com.android.extKey.three.down" -> 233
            else -> -1
        }
    }
}
