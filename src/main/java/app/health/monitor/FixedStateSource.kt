package app.health.monitor

import g.a.a.b.y

internal abstract class FixedStateSource(defaultValue: HealthAspect) : HealthCheck {

    override val stateAspect: HealthAspect
        get() = reportAspect

    /**
     * changes is built once from the constructor value, while stateAspect reads reportAspect on
     * every access.
     */
    override val changes: y<HealthAspect> = y.B(defaultValue)

    override fun stop() {
    }
}
