package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.health.monitor.BitFlagModifier
import chat.messages.EndReason
import chat.messages.VoiceOutEnd
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A single event sets flag 4096 for 3 hours after the latest one.
 */
class MessageEndLimiter(
	messageEnds: Observable<VoiceOutEnd>,
	powerManager: Session
) : RollingLimiter(powerManager, 1, 10800000L, BitFlagModifier(4096L, false)
) {
	/*
	    see RollingLimiter for details on blocking mechanism

	    a message lasting at least 2 minutes or ending with MAX_DURATION_EXCEEDED counts as an event.
	    a message ending with CONTACT_INTERRUPT counts when it lasted at least 20 seconds.
	 */

	private val messageEndSubscription: Disposable

	init {
		messageEndSubscription = messageEnds.subscribe({
			when {
				// Durations are in ms: 120000 here, 20000 below. The first match wins, and any
				// other end leaves the state unchanged.
				it.duration >= 1000*60*2 -> recordEvent()
				it.reason == EndReason.MAX_DURATION_EXCEEDED -> recordEvent()
				it.reason == EndReason.CONTACT_INTERRUPT && it.duration >= 1000*20 -> recordEvent()
			}
		}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
	}

	override fun onAllowed() {
		subject.onNext(BitFlagModifier(4096L, false))
	}

	override fun onBlocked() {
		subject.onNext(BitFlagModifier(4096L, true))
	}

	override fun stop() {
		super.stop()
		messageEndSubscription.dispose()
	}
}
