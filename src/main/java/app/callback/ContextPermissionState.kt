/*
 * Reports bit 1 under the "misconfigured" key, set when battery use is not unrestricted for the
 * app, checked on each read of reportAspect; changes only emits the cleared default.
 */
package app.callback

import android.content.Context
import app.device.BatteryOptimization
import app.health.monitor.BitFlagModifier
import app.health.monitor.FixedStateSource
import app.health.monitor.HealthAspect

internal class ContextPermissionState(private val appContext: Context) : FixedStateSource(
    BitFlagModifier(1L, false, "misconfigured")
) {
    override val reportAspect: HealthAspect get() = createAspect(appContext)

    companion object {
        fun createAspect(appContext: Context): HealthAspect {
            return BitFlagModifier(
                1L,
                !BatteryOptimization.isUnrestrictedBattery(appContext),
                "misconfigured"
            )
        }
    }
}
