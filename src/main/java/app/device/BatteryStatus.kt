/*
 * Takes a one-off snapshot of the battery state from the latest battery broadcast. It derives
 * charging, fullness and percentage from the raw status, level and scale values it captured.
 * Instances come only from fromContext, which returns null if the snapshot can't be read. The
 * captured values never change afterwards, so callers needing fresh state must call fromContext
 * again.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatus private constructor(private val status: Int, private val level: Int, private val scale: Int) {
    companion object {
        fun fromContext(context: Context): BatteryStatus? {
            val batteryIntent =
                try {
                    // A null receiver only fetches the current sticky battery intent, and nothing
                    // stays registered; any error is turned into a null result.
                    context.registerReceiver(
                        null as BroadcastReceiver?,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                } catch (e: Throwable) {
                    null
                }
                        ?: return null

            // Extras missing from the intent are stored as -1.
            return BatteryStatus(
                batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            )
        }
    }

    val isCharging: Boolean
        get() {
            val i = this.status
            return i == 2 || i == 5
        }

    val isStatusUnknown: Boolean
        get() = this.status == 1

    val isFull: Boolean
        get() = this.status == BatteryManager.BATTERY_STATUS_FULL

    val percent: Int
        get() {
            val levelValue = this.level
            val scaleValue = this.scale
            // Rounds level over scale as a percentage: level 57 of scale 100 gives 57, and level 1
            // of scale 3 gives 33.3, rounded to 33.
            return Math.round((levelValue.toDouble() * 100.0) / scaleValue.toDouble()).toInt()
        }
}
