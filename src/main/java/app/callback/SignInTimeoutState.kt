package app.callback

import app.events.StateChange
import app.health.monitor.BitFlagModifier
import com.seldezo.core.Session
import g.a.a.b.y
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class SignInTimeoutState(
    qualityOfServiceEvents: y<StateChange>,
    signIns: y<Any?>,
    powerManager: Session,
    timeout: Long = 1800000L
) : PowerAwareState(
    powerManager, 5, timeout, BitFlagModifier(256L, false), requireExceeded = true
) {

    /**
     * Bit 256 is cleared when allowed and set when blocked.
     */
    override fun onAllowed() { subject().f(BitFlagModifier(256L, false)) }
    override fun onBlocked() { subject().f(BitFlagModifier(256L, true)) }

    private var active = false

    /**
     * A connecting transition arms active, and the next sign-in disarms it and reports activity
     * once.
     */
    private val subscriptions = CompositeDisposable(
        qualityOfServiceEvents
            .C { it.isConnecting }
            .n()
            .v { it }
            .H({ active = true }, g.a.a.e.b.a.d, g.a.a.e.b.a.b),
        signIns
            // Only while active.
            .v { active }
            .q { active = false }
            .H({ notifyActivity() }, g.a.a.e.b.a.d, g.a.a.e.b.a.b)
    )

    override fun stop() {
        super.stop()
        subscriptions.dispose()
    }
}
