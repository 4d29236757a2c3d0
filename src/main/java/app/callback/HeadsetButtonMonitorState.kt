/*
 * Publishes bit 8, set when none of the connections supplied by the PTT buttons is connected. It
 * is cleared when at least one is connected or when there are none. On construction, and whenever
 * a button-change event alters the number of buttons, one combined subscription over every
 * connection's state stream is rebuilt. stop completes the subject and then disposes both
 * subscriptions.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.events.Event
import app.health.monitor.BitFlagModifier
import app.health.monitor.HealthAspect
import app.health.monitor.ValueStateSource
import com.seldezo.core.PttButtonRepository
import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ConnectionProvider
import io.reactivex.rxjava3.disposables.Disposable

internal class HeadsetButtonMonitorState(
    private val buttons: PttButtonRepository,
    buttonChanges: Observable<Event>
) : ValueStateSource(BitFlagModifier(8L, false)) {

    override val reportAspect: HealthAspect get() = stateAspect

    private var subscription: Disposable? = null
    private var cachedButtonCount: Int
    private val buttonChangesSubscription: Disposable

    init {
        val initialButtons = buttons.getButtons(null)
        cachedButtonCount = initialButtons.size
        rebuildConnections(initialButtons)

        buttonChangesSubscription = buttonChanges.subscribe({
            val updatedButtons = buttons.getButtons(null)
            val updatedCount = updatedButtons.size
            // Only additions and removals of buttons matter here.
            if (updatedCount == cachedButtonCount) return@subscribe
            cachedButtonCount = updatedCount

            rebuildConnections(updatedButtons)
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    }

    /**
     * Uses only buttons that are ConnectionProviders with a non-null connection. combineLatest
     * emits nothing until each of their streams has emitted, so the previously published state
     * stays until then.
     */
    private fun rebuildConnections(buttons: List<ButtonData>) {
        val connections = buttons.filterIsInstance<ConnectionProvider>().mapNotNull { it.getConnection() }

        // The old combined subscription is disposed first so replaced connections stop publishing;
        // with no connections the flag is cleared and no new subscription exists.
        subscription?.dispose()

        if (connections.isEmpty()) {
            subject().onNext(BitFlagModifier(8L, false))
            return
        }

        // Reports whether any of the connections is currently connected.
        subscription = Observable.combineLatest(connections.map { it.connectionChanges }) { any ->
            any.any { it as Boolean }
        }.subscribe({ anyConnected ->
            subject().onNext(
                BitFlagModifier(
                    8L,
                    !anyConnected
                )
            )
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    }

    override fun stop() {
        super.stop()
        subscription?.dispose()
        buttonChangesSubscription.dispose()
    }
}
