/*
 * A BehaviorSubject seeded with the default aspect backs the check. stateAspect is its latest
 * value, changes skips consecutive equal aspects, and stop completes it, after which further
 * onNext calls from subclasses are ignored.
 */
package app.health.monitor

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import androidx.annotation.CallSuper

abstract class ValueStateSource(defaultValue: HealthAspect) : HealthCheck {

    protected val subject: BehaviorSubject<HealthAspect> = BehaviorSubject.createDefault(defaultValue)

    override val stateAspect: HealthAspect
        get() = subject.value!!

    override val changes: Observable<HealthAspect> = subject.distinctUntilChanged()

    protected fun subject(): BehaviorSubject<HealthAspect> {
        return subject
    }

    @CallSuper override fun stop() {
        subject.onComplete()
    }
}
