/*
 * Watchdog tick run on the provider's uiRunner. It ignores ticks whose token no longer matches
 * timerHandle and delivers the last known location if one exists. Otherwise it acts on the third
 * fruitless tick: failureCount going 0→1 or 1→2 returns, while 2→3 stops the timer. It then either
 * drops Play Services via onStopRequested(true), which falls back to GPS, or reports UNKNOWN.
 */
package com.seldezo.platform.location

import app.location.LocationError

internal class GeoFailTimeout(
    private val startToken: Long,
    private val owner: BaseLocationProvider
) : Runnable {
    override fun run() {
        if (startToken != owner.timerHandle) {
            return
        }
        val lastLocation = owner.getLastLocation2()
        if (lastLocation != null) {
            owner.cancelTimer()
            owner.logger.logDebug("(GEO) Can't get location, using last known")
            owner.onLocationAvailable(lastLocation)
            return
        }
        owner.failureCount++
        if (owner.failureCount < 3) {
            return
        }
        owner.cancelTimer()
        if (owner.isPlayServicesActive()) {
            owner.logger.logDebug("(GEO) Can't get location using play tracking (timeout)")
            owner.onStopRequested(true)
        } else {
            owner.logger.logDebug("(GEO) Can't get location using base tracking (timeout)")
            owner.notifyError(LocationError.UNKNOWN)
        }
    }
}
