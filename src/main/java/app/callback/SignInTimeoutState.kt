/*
 * Counts sign-ins that follow a move into the connecting QoS state through RollingLimiter, built
 * with a count of 5, a 30-minute default timeout and immediate = true. It publishes bit 256
 * cleared from onAllowed and set from onBlocked. A move into connecting arms the active flag, and
 * the next sign-in disarms it and calls recordEvent, so each move records at most one sign-in.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.events.StateChange
import app.health.monitor.BitFlagModifier
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class SignInTimeoutState(
    qualityOfServiceEvents: Observable<StateChange>,
    signIns: Observable<out Any>,
    powerManager: Session,
    timeout: Long = 1800000L
) : RollingLimiter(
    powerManager, 5, timeout, BitFlagModifier(256L, false), immediate = true
) {

    override fun onAllowed() { subject().onNext(BitFlagModifier(256L, false)) }
    override fun onBlocked() { subject().onNext(BitFlagModifier(256L, true)) }

    /**
     * distinctUntilChanged arms this only on a change into connecting: states connecting,
     * connecting, other, connecting arm it twice.
     */
    private var active = false

    private val subscriptions = CompositeDisposable(
        qualityOfServiceEvents
            .map { it.isConnecting }
            .distinctUntilChanged()
            .filter { it }
            .subscribe({ active = true }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION),
        signIns
            // Only while active.
            .filter { active }
            .doOnNext { active = false }
            .subscribe({ recordEvent() }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    )

    override fun stop() {
        super.stop()
        subscriptions.dispose()
    }

    /** The sign-in step of the subscription above (ForwardingConsumer kind 1). */
    fun handleEvent() = recordEvent()

    companion object {
        /** The arm/disarm step of the subscriptions above (ForwardingConsumer kind 0). */
        @JvmStatic
        fun setActive(state: SignInTimeoutState, value: Boolean) {
            state.active = value
        }
    }
}
