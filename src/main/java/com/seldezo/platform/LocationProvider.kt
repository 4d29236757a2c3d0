/*
 * Runs a single location request for a contact and hands one chosen fix to a
 * LocationAddressResolver thread. Its state changes are made inside tasks submitted to the UI
 * runner, and that is where fixId, sending, lastLocation and pendingRequest are changed. startFix
 * registers a LocationFixListener and can queue a TimeoutTask. When the timer fires, onTimerFired
 * sends the best fix kept so far, or else an acceptable last known location from the location
 * manager. Once sending is set, later fixes and timer firings are ignored.
 */
package com.seldezo.platform

import app.location.LocationFix
import app.location.LocationFixCallback
import app.roster.Contact
import com.seldezo.core.Session.Listener
import java.lang.ref.WeakReference

/**
 * Gets a location fix and sends it.
 */
class LocationProvider(
    internal val contact: Contact,
    listener: LocationResultListener,
    internal val timeout: Long
) : Listener {

    /**
     * Timers whose id no longer matches fixId are ignored, for example after cancelFix has reset
     * fixId to zero.
     */
    override fun onTimerFired(timerId: Long) {
        App.getUiRunner().submit(Runnable {
            if (sending || fixId != timerId) return@Runnable
            App.getCoreSettings().logDebug("(LOCATION) Timed out")
            var loc = lastLocation
            if (loc == null) {
                val candidate = App.getLocationManager().getLastLocation()
                if (candidate != null) {
                    App.getCoreSettings().logWarning("(LOCATION) Found $candidate")
                    if (isAcceptable(candidate)) {
                        loc = candidate
                    } else {
                        App.getCoreSettings().logDebug(
                            '(' + "LOCATION) Dropping it (" + (if (candidate.isStale) "too old" else "inaccurate") + ')'
                        )
                    }
                } else {
                    App.getCoreSettings().logDebug("(LOCATION) No last known location")
                }
            }
            if (loc != null) {
                App.getCoreSettings().logWarning("(LOCATION) Sending $loc")
                sending = true
                Thread(LocationAddressResolver(loc, this)).start()
            } else {
                events.get()?.onRequestStarted()
            }
        })
    }

    fun startFix(schedule: Boolean) {
        App.getUiRunner().submit(Runnable {
            if (pendingRequest != null) return@Runnable
            if (schedule) {
                App.getUiRunner().submit(TimeoutTask(this))
            }
            val listener = LocationFixListener(this)
            App.getLocationManager().requestSingleLocation(listener)
            pendingRequest = listener
            events.get()?.onRequestFinished()
            App.getCoreSettings().logWarning("(LOCATION) Getting a location fix")
        })
    }

    fun scheduleTimeout() {
        App.getUiRunner().submit(TimeoutTask(this))
    }

    fun cancelFix() {
        App.getUiRunner().submit(Runnable {
            pendingRequest?.let { listener ->
                App.getLocationManager().requestLocation(listener)
                App.getCoreSettings().logWarning("(LOCATION) Canceling location fix")
            }
            pendingRequest = null
            if (fixId != 0L) {
                TimerManager.getInstance().isPending(fixId)
                fixId = 0L
            }
        })
    }

    /**
     * For example, a stale fix with accuracy 300 that is not live fails, the same fix passes while
     * live, and any fix with accuracy 600 fails.
     */
    internal fun isAcceptable(fix: LocationFix): Boolean {
        return fix.accuracy <= 500 && (fix.isLive || !fix.isStale)
    }

    /**
     * The listener is held weakly, so the provider does not keep it alive, and each callback is
     * skipped once the listener has been collected.
     */
    internal val events = WeakReference(listener)
    internal var fixId = 0L
    internal var sending = false
    internal var lastLocation: LocationFix? = null
    private var pendingRequest: LocationFixCallback? = null
}
