/*
 * Computes window flag bits that depend on the API level. It also tags the decor view of a window
 * with a content description when the device comes from one particular manufacturer.
 */
package app.device

import android.os.Build
import android.view.Window

object WindowHelper {
    @JvmStatic
    fun windowFlags(turnScreenOn: Boolean, keepScreenOn: Boolean, extra: Boolean): Int {
        val sdkInt = Build.VERSION.SDK_INT
        var flags = if (keepScreenOn) 128 else 0
        // Worked case: on API 25 with keepScreenOn and turnScreenOn true the result is
        // 128|524288|2097152|4194304 = 6815872. API 26 drops 4194304, and from API 27 only 128 can
        // remain.
        if (sdkInt < 27) {
            flags = flags or 524288
            if (turnScreenOn) {
                flags = flags or 2097152
            }
            if (sdkInt < 26) {
                flags = flags or 4194304
            }
        }
        return flags
    }

    @JvmStatic
    fun markRealWearWindow(window: Window?) {
        if (window != null) {
            // Reads the manufacturer by reflection; a failure, null or empty value falls back to a
            // placeholder, and lowercasing makes the comparison ignore case.
            var manufacturer: String? = try {
                Build::class.java.getField("MANUFACTURER").get(null) as? String
            } catch (e: Exception) {
                "Unknown manufacturer"
            }
            if (manufacturer == null || manufacturer.length == 0) {
                manufacturer = "Unknown manufacturer"
            }
            val lowerCase = manufacturer.lowercase()
            if (lowerCase == "realwear") {
                // peekDecorView returns null before the decor exists, and in that case nothing is
                // set.
                val peekDecorView = window.peekDecorView()
                peekDecorView?.setContentDescription("hf_no_ptt_home")
            }
        }
    }
}
