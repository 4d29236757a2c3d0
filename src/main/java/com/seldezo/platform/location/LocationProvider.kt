/*
 * Contract for a location source with last-fix lookup, power mode and main-thread start and stop.
 */
package com.seldezo.platform.location

import androidx.annotation.MainThread
import app.location.LocationFix

interface LocationProvider {
    fun getLastLocation2(): LocationFix?
    fun isPowerSaving(): Boolean
    @MainThread fun start()
    @MainThread fun stop()
}
