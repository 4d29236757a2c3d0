/*
 * Reports bit 2 under "misconfigured", set while the hardware accessibility service is not
 * enabled, checked on each read of reportAspect; changes emits only the value computed at
 * construction.
 */
package app.callback

import app.health.monitor.BitFlagModifier
import app.health.monitor.FixedStateSource
import app.health.monitor.HealthAspect
import com.seldezo.pluginaccessibility.HardwareAccessibilityService

internal class HardwareAccessibilityState : FixedStateSource(
    createAspect()
) {
    override val reportAspect: HealthAspect
        get() = createAspect()

    private companion object {
        fun createAspect(): HealthAspect {
            return BitFlagModifier(
                2L,
                !HardwareAccessibilityService.isAccessibilityServiceEnabled(),
                "misconfigured"
            )
        }
    }
}
