/*
 * Mirrors connection quality into health flag 512. Each StateChange is reduced to its state, read
 * as a ConnectionQualityLevel and turned into a set or cleared flag on the inherited subject.
 * Unlike the rolling limiters it keeps no history, so the flag follows the latest change; stop()
 * disposes the subscription.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.events.StateChange
import app.expiry.ConnectionQualityLevel
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import io.reactivex.rxjava3.disposables.Disposable

class QosLimiter(qosChanges: Observable<StateChange>) : ValueStateSource(BitFlagModifier(512L, false)) {

	override val reportAspect: HealthAspect get() {
		return stateAspect
	}

	override fun stop() {
		super.stop()
		qosSubscription.dispose()
	}

	private val qosSubscription : Disposable

	init {
		// QosLevelMapper casts each item to StateChange and keeps only its state. The consumer
		// then casts that state to ConnectionQualityLevel before choosing the branch.
		qosSubscription = qosChanges.map(QosLevelMapper).subscribe(object : io.reactivex.rxjava3.functions.Consumer<Any> {
			override fun accept(value: Any) {
				val quality = value as ConnectionQualityLevel?
				when(quality) {
					// Only POOR and BAD set flag 512. Any other quality clears it at once,
					// with no rolling window.
					ConnectionQualityLevel.POOR, ConnectionQualityLevel.BAD -> sendBlocked(this@QosLimiter)
					else ->  sendAllowed(this@QosLimiter)
				}
			}
		}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
	}

	companion object {
		/**
		 * Each call emits a new BitFlagModifier onto the subject, also when the level is unchanged
		 * from the previous one.
		 */
		private fun sendBlocked(limiter : QosLimiter) = limiter.subject.onNext(BitFlagModifier(512L, true))
		private fun sendAllowed(limiter : QosLimiter) = limiter.subject.onNext(BitFlagModifier(512L, false))
	}
	private object QosLevelMapper : io.reactivex.rxjava3.functions.Function<Any, Any> {
		override fun apply(change: Any): Any = (change as StateChange).state
	}
}
