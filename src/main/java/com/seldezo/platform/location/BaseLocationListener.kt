/*
 * Platform LocationListener that feeds GPS callbacks into its BaseLocationProvider. Each callback
 * is re-posted to the owner's uiRunner. It acts only if the owner is still started and Play
 * Services tracking is not active, so callbacks that arrive after stop() or after the fused client
 * took over are dropped.
 */
package com.seldezo.platform.location

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.location.LocationFix
import com.seldezo.client.core.logWarning

class BaseLocationListener(
    private val owner: BaseLocationProvider
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        owner.uiRunner.submit(Runnable {
            if (owner.started && !owner.isPlayServicesActive()) {
                owner.notifyLocation(LocationFix(location, true))
            }
        })
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {
        owner.uiRunner.submit(Runnable {
            if (owner.started && !owner.isPlayServicesActive()) {
                if (LocationManager.GPS_PROVIDER == provider) {
                    logWarning("(GEO) Base location updates are available")
                    // The sequence is stop, clear gpsRequested, then start. This makes
                    // startBaseTracking try Play Services again before falling back to GPS;
                    // stopBaseTracking alone leaves the flag set.
                    owner.stopBaseTracking()
                    owner.gpsRequested = false
                    owner.startBaseTracking()
                }
            }
        })
    }

    override fun onProviderDisabled(provider: String) {
        owner.uiRunner.submit(Runnable {
            if (owner.started && !owner.isPlayServicesActive()) {
                if (LocationManager.GPS_PROVIDER == provider) {
                    logWarning("(GEO) Base location updates are unavailable")
                }
            }
        })
    }
}
