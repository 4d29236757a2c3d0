/*
 * Base for location providers that try the fused Play Services client first and fall back to
 * platform GPS updates. start() and stop() toggle the started flag. startBaseTracking picks a
 * source, with gpsRequested forcing GPS, and arms a watchdog timer whose ticks run GeoFailTimeout.
 * A subclass supplies startPlayServices and isPlayServicesActive and extends onStopRequested,
 * which switches the provider to GPS on failure. Fixes and errors leave through the two
 * constructor callbacks, and the fields are read and written without locks.
 */
package com.seldezo.platform.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import app.device.TaskExecutor
import app.location.LocationError
import app.location.LocationFix
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.seldezo.client.core.logError
import com.seldezo.client.core.logVerbose
import com.seldezo.core.LogWriter
import com.seldezo.core.Permissions
import com.seldezo.platform.TimerManager

@SuppressLint("MissingPermission")
abstract class BaseLocationProvider(
    private val powerSaving: Boolean,
    internal val context: Context,
    internal val uiRunner: TaskExecutor,
    internal val logger: LogWriter,
    internal val onLocationAvailable: (LocationFix) -> Unit,
    internal val onLocationError: (LocationError) -> Unit
) : LocationProvider {
    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    internal var started: Boolean = false
    /**
     * Id of the pending watchdog timer, or 0 when there is none. GeoFailTimeout compares its own
     * token against it to ignore stale ticks.
     */
    internal var timerHandle: Long = 0
    internal var failureCount: Int = 0
    /**
     * When true, startBaseTracking skips Play Services and goes straight to platform GPS.
     */
    internal var gpsRequested: Boolean = false
    private var baseListener: LocationListener? = null
    /**
     * Set once the empty fix for missing fine-location permission has been sent, so it goes out at
     * most once per provider instance.
     */
    private var unavailableNotified: Boolean = false

    override fun getLastLocation2(): LocationFix? {
        if (isPlayServicesActive()) {
            val google = this as PlayServicesLocationProvider
            return try {
                val lastLocationTask =
                    LocationServices.getFusedLocationProviderClient(google.context).lastLocation
                // The fused result is used only if the task has already completed. It does not
                // wait, and when the task is incomplete it returns null without trying GPS.
                if (lastLocationTask.isComplete) {
                    LocationFix(lastLocationTask.result, false)
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
        }

        return try {
            val lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (lastKnownLocation != null) LocationFix(lastKnownLocation, false) else null
        } catch (e: Throwable) {
            null
        }
    }

    override fun isPowerSaving(): Boolean = powerSaving

    @CallSuper
    internal open fun onStopRequested(failed: Boolean) {
        cancelTimer()
        if (failed) {
            notifyError(LocationError.LOCATION_SERVICES_DISABLED)
            gpsRequested = true
            failureCount = 0
            if (started) {
                startBaseTracking()
            }
        }
    }

    internal fun createLocationRequest(): LocationRequest {
        return LocationRequest().also { locationRequest ->
                if (powerSaving) {
                    locationRequest.interval = 10000
                    locationRequest.fastestInterval = 5000
                    locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                } else {
                    locationRequest.interval = 5000
                    locationRequest.fastestInterval = 1000
                    locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                }
            }
    }

    @MainThread
    override fun start() {
        if (started) {
            return
        }
        started = true
        startBaseTracking()
    }

    @MainThread
    override fun stop() {
        if (!started) {
            return
        }
        // gpsRequested is cleared so the next start() tries Play Services first again.
        started = false
        gpsRequested = false
        cancelTimer()
        stopBaseTracking()
    }

    internal open fun notifyError(error: LocationError) {
        onLocationError(error)
    }

    internal open fun notifyLocation(location: LocationFix) {
        cancelTimer()
        onLocationAvailable(location)
    }

    internal fun startBaseTracking() {
        val success = if (!gpsRequested) {
            startPlayServices()
        } else {
            false
        }
        var success2 = false
        if (success) {
            success2 = success
        } else {
            // Play Services was skipped or failed. The GPS listener is registered once and then
            // reused, with a minimum time of 5000 or 1000 ms and a minimum distance of 3 m.
            gpsRequested = true
            if (baseListener == null) {
                try {
                    val listener = BaseLocationListener(this)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        if (powerSaving) 5000L else 1000L, 3.0f, listener)
                    logVerbose("(GEO) Base location tracking started")
                    baseListener = listener
                    success2 = true
                } catch (e: Throwable) {
                    logError("(GEO) Base location tracking failed to start", e)
                }
            } else {
                success2 = true
            }
        }
        // Without fine-location permission, an empty fix is delivered once, whichever source
        // started.
        if (!unavailableNotified && !Permissions.hasFineLocationPermission()) {
            onLocationAvailable(LocationFix.createEmpty())
            unavailableNotified = true
        }
        if (success2) {
            // A timer is armed only if none is pending; the delay passed is 15000 / 3 = 5000 ms.
            if (timerHandle == 0.toLong()) {
                timerHandle = TimerManager.get().scheduleCall(15000L / 3,
                    GeoTimeoutCallback(this),
                    "geo fail timer")
            }
        } else {
            notifyError(LocationError.UNKNOWN)
        }
    }

    internal fun stopBaseTracking() {
        // This runs the subclass teardown of Play Services updates as well as clearing the timer
        // state.
        onStopRequested(false)
        val listener = baseListener
        if (listener != null) {
            logVerbose("(GEO) Base location tracking is stopping")
            try {
                locationManager.removeUpdates(listener)
            } catch (e: Throwable) {
            }
        }
        baseListener = null
        cancelTimer()
    }

    internal fun cancelTimer() {
        // Zeroing timerHandle turns any later tick for the old handle into a no-op in
        // GeoFailTimeout, and failureCount restarts at 0.
        if (timerHandle > 0) {
            TimerManager.get().isPending(timerHandle)
            timerHandle = 0
            failureCount = 0
        }
    }

    internal abstract fun isPlayServicesActive(): Boolean
    internal abstract fun startPlayServices(): Boolean
}
