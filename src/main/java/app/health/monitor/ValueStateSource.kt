package app.health.monitor

import androidx.annotation.CallSuper
import g.a.a.b.y

/**
 * Subclasses push new states through subject(); stateAspect always reads the subject's current
 * value.
 */
internal abstract class ValueStateSource(defaultValue: HealthAspect) : HealthCheck {

    private val subject: g.a.a.k.e<HealthAspect> = g.a.a.k.a.O(defaultValue)

    override val stateAspect: HealthAspect
        get() = subject.e()

    override val changes: y<HealthAspect> = subject.n()

    protected fun subject(): g.a.a.k.e<HealthAspect> {
        return subject
    }

    /**
     * Subclasses overriding stop must call super, which completes the subject behind changes.
     */
    @CallSuper override fun stop() {
        subject.onComplete()
    }
}
