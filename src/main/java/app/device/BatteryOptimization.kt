/*
 * Answers whether the app is exempt from battery optimization, and defaults to true wherever the
 * check cannot be made.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager

object BatteryOptimization {
    @SuppressLint("ObsoleteSdkInt")
    fun isUnrestrictedBattery(context: Context): Boolean {
        // Below API 23 there is no exemption check, so the method reports unrestricted.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }
        val powerManager = context.getSystemService("power") as? PowerManager ?: return true
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
    }
}
