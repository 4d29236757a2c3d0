package app.health.monitor

import io.reactivex.rxjava3.core.Observable

interface HealthCheck {

    fun getStateAspect(): HealthAspect

    fun getReportAspect(): HealthAspect

    /**
     * Must emit once before the monitor reports any state change.
     */
    fun getChanges(): Observable<out HealthAspect>

    fun stop()
}
