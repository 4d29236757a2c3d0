/*
 * Sets health flag 2048 through RollingLimiter when an incoming voice message ends with heavy
 * packet loss. Because maxEvents is 1 within a three-hour window, one lossy message is enough to
 * set it.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import chat.messages.VoiceInEnd
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.Disposable

class IncomingVoiceLimiter(
	incomingVoiceEnds: Observable<VoiceInEnd>,
	powerManager: Session
) : RollingLimiter(powerManager, 1, 10800000L, BitFlagModifier(2048L, false)
) {
	/*
	    see RollingLimiter for details on blocking mechanism

	    a received voice message with a packet loss above 15 counts as an event.
	 */

	private val incomingVoiceSubscription: Disposable

	init {
		incomingVoiceSubscription = incomingVoiceEnds.subscribe (
			{
				// A message with loss of 15 or less clears the flag at once. So after a lossy
				// message the flag stays set until the next clean message or until the reset timer
				// fires after 10800000 ms, whichever comes first.
				if(it.packetLossPercent > 15) recordEvent() else onAllowed()
			}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
	}

	override val reportAspect: HealthAspect get() {
		return stateAspect
	}

	override fun onAllowed() {
		subject.onNext(BitFlagModifier(2048L, false))
	}

	override fun onBlocked() {
		subject.onNext(BitFlagModifier(2048L, true))
	}

	override fun stop() {
		super.stop()
		incomingVoiceSubscription.dispose()
	}
}
