package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.health.monitor.BitFlagModifier
import chat.messages.VoiceOutStart
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.Disposable

/**
 * One slow start sets flag 16 for 300000 ms (5 minutes) after the latest one.
 */
class OutgoingMessageLimiter(
	outgoingMessages: Observable<VoiceOutStart>,
	powerManager: Session
) : RollingLimiter(powerManager, 1, 300000L, BitFlagModifier(16L, false)
) {
	/*
	    see RollingLimiter for details on blocking mechanism

	    an outgoing message that took at least 500 ms until it was ready to send counts as an event.
	 */

	private val outgoingSubscription: Disposable

	init {
		outgoingSubscription = outgoingMessages.subscribe({
			// A start under 500 ms clears the flag at once, without waiting for the reset timer.
			if(it.readyToSendTimeMs >= 500L) recordEvent() else onAllowed()
		}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
	}

	override fun onAllowed() {
		subject.onNext(BitFlagModifier(16L, false))
	}

	override fun onBlocked() {
		subject.onNext(BitFlagModifier(16L, true))
	}

	override fun stop() {
		super.stop()
		outgoingSubscription.dispose()
	}
}
