/*
 * The current state is whatever reportAspect returns on each read; changes emits the constructor
 * value once and completes, and stop does nothing.
 */
package app.health.monitor

import io.reactivex.rxjava3.core.Observable

internal abstract class FixedStateSource(defaultValue: HealthAspect) : HealthCheck {

    override val stateAspect: HealthAspect
        get() = reportAspect

    override val changes: Observable<HealthAspect> = Observable.just(defaultValue)

    override fun stop() {
    }
}
