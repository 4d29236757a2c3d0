/*
 * Counts headset connection events through RollingLimiter, built with a count of 5 and a
 * three-hour default timeout, and publishes bit 64 cleared from onAllowed and set from onBlocked.
 * The watched connections are the button connections, plus one AudioConnectionMonitor that
 * excludes SPP and BLE addresses. The given headset connection is added when no
 * HeadsetConnectionMonitor is among them. Their state streams are merged and debounced, and each
 * true value that comes through calls recordEvent. The set is rebuilt on construction and whenever
 * the button count changes.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import app.health.monitor.BitFlagModifier
import com.seldezo.core.PttButtonRepository
import com.seldezo.core.Session
import com.seldezo.core.bluetooth.Transport
import com.seldezo.pttbuttons.AudioConnectionMonitor
import com.seldezo.pttbuttons.BleConnectionMonitor
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import com.seldezo.pttbuttons.SppConnectionMonitor
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit

internal class HeadsetConnectionState(
    private val buttons: PttButtonRepository,
    private val headsetConnection: Connection,
    buttonChanges: Observable<out Any>,
    private val audio: Transport,
    powerManager: Session,
    timeout: Long = 10800000L,
    private val debounce: Long = 100L
) : RollingLimiter(
    powerManager,
    5,
    timeout,
    BitFlagModifier(64L, false)
), Session.Listener {

    override fun onAllowed() {
        subject().onNext(BitFlagModifier(64L, false))
    }
    override fun onBlocked() {
        subject().onNext(BitFlagModifier(64L, true))
    }

    private val connectedHeadsets: MutableSet<Connection> = Collections.synchronizedSet(HashSet())

    private var refreshDisposable: Disposable? = null
    private var cachedButtonCount: Int
    private val buttonChangesSubscription: Disposable

    init {
        // The cached count lets button-change events that keep the count skip a rebuild, which
        // would clear connectedHeadsets and drop pending debounced values.
        cachedButtonCount = buttons.getButtons(null).size
        refreshSubscriptions()

        buttonChangesSubscription =
            buttonChanges.subscribe({
                val currentCount = buttons.getButtons(null).size
                if (currentCount != cachedButtonCount) {
                    cachedButtonCount = currentCount
                    refreshSubscriptions()
                }
            }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    }

    private fun refreshSubscriptions() {
        // Clearing first means each connection must report true again after a rebuild before any
        // of its states pass the filter below.
        connectedHeadsets.clear()

        val connections = mutableListOf<Connection>()
        connections += buttons.getButtons(null)
            .filterIsInstance<ConnectionProvider>()
            .mapNotNull { it.getConnection() }

        // Addresses of the SPP and BLE connections are handed to the audio monitor.
        val monitored = mutableListOf<String>()
        // SPP addresses may be null and are skipped, while BLE addresses are taken as they are.
        monitored += connections.filterIsInstance<SppConnectionMonitor>().mapNotNull { it.address }
        monitored += connections.filterIsInstance<BleConnectionMonitor>().map { it.address }
        // Any AudioConnectionMonitor from the buttons is replaced by the single one built from the
        // transport.
        connections.removeAll { it is AudioConnectionMonitor }
        connections += AudioConnectionMonitor(audio, addressBlackList = monitored)

        if (connections.none { it is HeadsetConnectionMonitor }) {
            connections += headsetConnection
        }

        refreshDisposable?.dispose()

        // With the default 100 ms debounce, a burst true, false, true within 100 ms yields one
        // trailing true and one recordEvent. A burst ending in false records nothing, and a
        // debounce of 0 or less passes every value.
        refreshDisposable = Observable.merge(connections.map { connection ->
            connection.connectionChanges
                .distinctUntilChanged()
                .doOnNext { if (it) connectedHeadsets += connection }
                // Only pass states once this connection has reported being connected.
                .filter { connection in connectedHeadsets }
        }).let { if (debounce > 0L) it.debounce(debounce, TimeUnit.MILLISECONDS) else it }
            .subscribe({ connected ->
                if (connected) {
                    recordEvent()
                }
            }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)
    }

    override fun stop() {
        super.stop()
        connectedHeadsets.clear()
        refreshDisposable?.dispose()
        buttonChangesSubscription.dispose()
        refreshDisposable = null
    }
}
