package app.location

import java.util.concurrent.Future

/**
 * Start and request methods return Future<Boolean>; fixes and errors arrive through
 * LocationListener2.
 */
interface LocationProvider {
    val isActive: Boolean
    fun startTracking(cb: LocationListener2, config: LocationConfig): Future<Boolean>
    fun stop()
    fun requestLocation(cb: LocationListener2): Future<Boolean>
    fun requestSingleLocation(cb: LocationListener2): Future<Boolean>
    fun getLocation(): LocationFix
    fun getLastLocation(): LocationFix
}
