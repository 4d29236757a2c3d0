/*
 * Tracks how long each span from a connecting QoS event to the next sign-in completion lasts,
 * keeping only spans inside a rolling three-hour window. When a span closes, the total is
 * recomputed. If it exceeds 216000 ms, a BitFlagModifier with mask 128 set is published and a
 * reset task is scheduled. Otherwise the mask is published cleared. The matching onTimer callback
 * clears it again, and stop cancels any pending task and disposes both subscriptions.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import android.os.SystemClock
import app.events.StateChange
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.ArrayList

internal class ConnectionBudget(
    qualityOfServiceEvents: Observable<StateChange>,
    signInCompletes: Observable<out Any>,
    private val powerManager: Session
) : ValueStateSource(BitFlagModifier(128L, false)), Session.Listener {

    override val reportAspect: HealthAspect get() = stateAspect

    companion object {
        /**
         * Keeps the earliest start, so a second connecting event while a span is open is ignored;
         * -1 means no open span.
         */
        private fun startSession(budget: ConnectionBudget) = synchronized(budget) {
            if (budget.sessionStart == -1L) {
                budget.sessionStart = SystemClock.elapsedRealtime()
            }
        }

        /**
         * A sign-in with no open span, such as a repeat, records nothing and leaves the flag as it
         * is.
         */
        private fun endSession(budget: ConnectionBudget) = synchronized(budget) {
            if (budget.sessionStart == -1L) {
                return@synchronized
            }

            val now = SystemClock.elapsedRealtime()
            budget.sessions += UsagePeriod(budget.sessionStart, now)
            budget.sessionStart = -1L

            // Only the last three hours count towards the budget.
            val dayAgo = now - 10800000L
            // Spans ending before the window are dropped and ones straddling it are clipped, which
            // is why UsagePeriod.start is mutable. For example, with now = 20000000 the window
            // starts at 9200000, so a span 9000000–9300000 counts as 100000 ms.
            budget.sessions.removeAll { it.end < dayAgo }
            for (session in budget.sessions) {
                if (session.start < dayAgo) {
                    session.start = dayAgo
                }
            }

            val usageDuration = budget.sessions.sumBy { (it.end - it.start).toInt() }
            // Spans of 120000 and 100000 ms sum to 220000, which exceeds the limit and sets the
            // flag; either span alone leaves it cleared through markIdle.
            if (usageDuration > 216000) {
                budget.subject().onNext(
                    BitFlagModifier(128L, true)
                )
                synchronized(budget) {
                    val wakeAlarmId = budget.wakeAlarmId
                    // Any pending reset task is cancelled before a new one is scheduled, so only
                    // the id now held in wakeAlarmId can clear the flag.
                    if (wakeAlarmId != -1L) {
                        budget.powerManager.cancelTask(wakeAlarmId)
                    }
                    budget.wakeAlarmId = budget.powerManager.scheduleTask(
                        10800000L,
                        10800000L,
                        budget,
                        "app connection check reset"
                    )
                }
            } else {
                budget.markIdle()
            }
        }
    }

    private val sessions = ArrayList<UsagePeriod>()
    private var sessionStart: Long = -1L

    private var wakeAlarmId: Long = -1L

    private val subscriptions = CompositeDisposable(
        qualityOfServiceEvents
            .filter { it.isConnecting }
            .subscribe({ startSession(this) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION),
        signInCompletes
            .subscribe({ endSession(this) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    )

    override fun onTimer(nextDelay: Long) {
        synchronized(this) {
            // A callback whose argument does not match the stored id, for example from a replaced
            // task, is ignored and the flag stays set.
            if (wakeAlarmId == nextDelay) {
                wakeAlarmId = -1L
                markIdle()
            }
        }
    }

    override fun stop() {
        super.stop()
        synchronized(this) {
            if (wakeAlarmId != -1L) {
                powerManager.cancelTask(wakeAlarmId)
                wakeAlarmId = -1L
            }
        }
        subscriptions.dispose()
    }

    private fun markIdle() {
        subject().onNext(
            BitFlagModifier(128L, false)
        )
    }

    class UsagePeriod(var start: Long, val end: Long)
}
