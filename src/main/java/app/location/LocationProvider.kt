package app.location

import java.util.concurrent.Future

/**
 * Start and request methods return Future<Boolean>; fixes and errors arrive through
 * LocationFixCallback.
 */
interface LocationProvider {
    val isActive: Boolean
    fun startTracking(cb: LocationFixCallback, config: LocationConfig): Future<Boolean>
    fun stop()
    fun requestLocation(cb: LocationFixCallback): Future<Boolean>
    fun requestSingleLocation(cb: LocationFixCallback): Future<Boolean>
    fun getLocation(): LocationFix
    fun getLastLocation(): LocationFix
}
