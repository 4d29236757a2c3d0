/*
 * Recognises one manufacturer by reading Build.MANUFACTURER through reflection, and maps its PTT
 * and SOS broadcast actions, compared without regard to case, to 5007 and 5002. isSosKey lets the
 * emergency wrapper treat 5002 as an SOS key on that device only.
 */
package com.seldezo.platform.buttons

import android.os.Build

object IsafeKeys {

    private fun isIsafeDevice(): Boolean {
        var manufacturer: String? = null
        try {
            val field = Build::class.java.getField("MANUFACTURER")
            val value = field[null]
            // A missing, non-string, empty or unreadable value becomes a placeholder, which never
            // equals the expected name.
            manufacturer = if (value is String) value else null
            val isEmpty: Boolean = (manufacturer.isNullOrEmpty())
            if (isEmpty) {
                manufacturer = "Unknown manufacturer"
            }
        } catch (ex: Exception) {
            manufacturer = "Unknown manufacturer"
        }
        return manufacturer.equals("isafemobile", ignoreCase = true)
    }

    fun keyCodeForAction(action: String): Int {
        if (!isIsafeDevice()) {
            // Unrecognized device.
            return -1
        }
        return when {
            action.equals("android.intent.action.PTT.down", ignoreCase = true) || action.equals("android.intent.action.PTT.up", ignoreCase = true) -> 5007
            action.equals("android.intent.action.sos.down", ignoreCase = true) || action.equals("android.intent.action.sos.up", ignoreCase = true) -> 5002
            else -> -1
        }
    }

    fun isSosKey(keyCode: Int): Boolean {
        return isIsafeDevice() && keyCode == 5002
    }
}
