/*
 * Adds fused Play Services tracking to BaseLocationProvider. startPlayServices requires
 * fine-location permission and a SUCCESS availability result, then registers a LocationCallback on
 * the main looper. The callback is stored only once the request call returns, and that stored
 * callback is what isPlayServicesActive reports. Fused fixes and loss of availability are
 * re-posted to uiRunner, where loss calls onStopRequested(true) so the base class switches to GPS.
 */
package com.seldezo.platform.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import app.device.TaskExecutor
import app.location.LocationError
import app.location.LocationFix
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.seldezo.core.LogWriter
import com.seldezo.core.Permissions

class PlayServicesLocationProvider(
    powerSaving: Boolean,
    context: Context,
    uiRunner: TaskExecutor,
    logger: LogWriter,
    onLocationAvailable: (LocationFix) -> Unit,
    onLocationError: (LocationError) -> Unit
) : BaseLocationProvider(powerSaving, context, uiRunner, logger, onLocationAvailable, onLocationError) {
    private var locationCallback: LocationCallback? = null

    /**
     * The fused callback is removed and cleared before the base logic runs. When the base restarts
     * tracking on failure, isPlayServicesActive is then already false and the GPS path is taken.
     */
    override fun onStopRequested(failed: Boolean) {
        locationCallback?.let { callback ->
            logger.logWarning("(GEO) Stopping play services location updates")
            try {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback)
            } catch (t: Throwable) {
                logger.logError("(GEO) Failed to cancel play services location updates", t)
            }
        }
        locationCallback = null
        super.onStopRequested(failed)
    }

    override fun isPlayServicesActive(): Boolean {
        return locationCallback != null
    }

    @SuppressLint("MissingPermission")
    override fun startPlayServices(): Boolean {
        val hasLocationPermission = Permissions.hasFineLocationPermission()
        if (!hasLocationPermission) {
            logger.logDebug("(GEO) Play services can't start (fine location permission is not granted)")
            return false
        }
        // The value stays -1 if the availability check throws, and -1 is never
        // ConnectionResult.SUCCESS, so that case also returns false.
        var gps = -1
        try {
            gps = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
        } catch (e: Throwable) {
            logger.logError("(GEO) Play services unavailable", e)
        }
        // Either condition returns false, and startBaseTracking then falls back to platform GPS.
        if (gps != ConnectionResult.SUCCESS || locationCallback != null) {
            return false
        }
        val callback = object : LocationCallback() {
            override fun onLocationAvailability(availability: LocationAvailability) {
                // Any answer other than available, including null, stops fused tracking on the UI
                // runner.
                if (availability?.isLocationAvailable != true) {
                    uiRunner.submit {
                        logger.logWarning("(GEO) Play services location updates are unavailable")
                        onStopRequested(true)
                    }
                }
            }

            override fun onLocationResult(result: LocationResult) {
                if (result != null) {
                    uiRunner.submit {
                        var location: Location? = null
                        // The first non-null location in the batch is taken, and a batch with none
                        // delivers nothing.
                        for (loc in result.locations) {
                            if (loc != null) {
                                location = loc
                                break
                            }
                        }
                        location?.let {
                            notifyLocation(LocationFix(it, true))
                        }
                    }
                }
            }
        }
        logger.logWarning("(GEO) Starting play services location updates")
        return try {
            LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(createLocationRequest(), callback, Looper.getMainLooper())
            // The callback is stored only after the request call returns without throwing, so a
            // failed start leaves the provider reporting Play Services inactive.
            locationCallback = callback
            true
        } catch (e: Throwable) {
            logger.logError("(GEO) Failed to start play services location updates", e)
            false
        }
    }
}
