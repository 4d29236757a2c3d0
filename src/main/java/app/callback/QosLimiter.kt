package app.callback

import app.events.StateChange
import app.expiry.ConnectionQuality2
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import g.a.a.b.y
import io.reactivex.rxjava3.disposables.Disposable

class QosLimiter(qosChanges: y<StateChange>) : ValueStateSource(BitFlagModifier(512L, false)) {

	override fun getReportAspect(): HealthAspect {
		return stateAspect
	}

	override fun stop() {
		super.stop()
		qosSubscription.dispose()
	}

	private val qosSubscription : Disposable

	init {
		// Each change is reduced to its state before the quality check. A null state falls to the
		// else branch and clears the flag.
		qosSubscription = qosChanges.C(QosLevelMapper).H(object : g.a.a.d.g_2<Any?> {
			override fun accept(value: Any?) {
				val quality = value as ConnectionQuality2?
				when(quality) {
					// Only POOR and REALLY_POOR set flag 512. Any other quality clears it at once,
					// with no rolling window.
					ConnectionQuality2.POOR, ConnectionQuality2.REALLY_POOR -> sendBlocked(this@QosLimiter)
					else ->  sendAllowed(this@QosLimiter)
				}
			}
		}, g.a.a.e.b.a.d, g.a.a.e.b.a.b)
	}

	companion object {
		private fun sendBlocked(limiter : QosLimiter) = limiter.subject.onNext(BitFlagModifier(512L, true))
		private fun sendAllowed(limiter : QosLimiter) = limiter.subject.onNext(BitFlagModifier(512L, false))
	}
	private object QosLevelMapper : g.a.a.d.o<Any?, Any?> {
		override fun apply(change: Any?): Any? = (change as StateChange).state
	}
}
