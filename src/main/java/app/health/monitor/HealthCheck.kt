/*
 * A health check exposing current and report-time aspects, a change stream, and shutdown.
 */
package app.health.monitor

import io.reactivex.rxjava3.core.Observable

interface HealthCheck {

    val stateAspect: HealthAspect

    val reportAspect: HealthAspect

    val changes: Observable<out HealthAspect>

    fun stop()
}
