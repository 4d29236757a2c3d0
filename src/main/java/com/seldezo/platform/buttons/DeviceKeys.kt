/*
 * Device lookups: the camera key code, resolved by name through KeyEvent, and a brand check on the
 * manufacturer string, which is read from Build by reflection.
 */
package com.seldezo.platform.buttons

import android.os.Build
import android.view.KeyEvent
import java.lang.reflect.Field

object DeviceKeys {

    val cameraKeyCode: Int
        get() {
            return KeyEvent.keyCodeFromString("KEYCODE_CAMERA")
        }

    val isKyocera: Boolean
        get() {
            var manufacturer: String? = null
            try {
                val field: Field = Build::class.java.getField("MANUFACTURER")
                val value: Any? = field.get(null)
                // A missing, non-string or empty value, or any reflection failure, becomes a
                // placeholder, so the !! below never sees null.
                manufacturer = value as? String
                if (manufacturer == null || manufacturer.length == 0) {
                    manufacturer = "Unknown manufacturer"
                }
            } catch (ex: Exception) {
                manufacturer = "Unknown manufacturer"
            }
            return manufacturer!!.lowercase().contains("kyocera")
        }
}
