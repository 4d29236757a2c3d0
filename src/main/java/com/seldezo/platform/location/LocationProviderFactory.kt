/*
 * Builds a LocationProvider for a power mode and wires the fix and error callbacks into it.
 */
package com.seldezo.platform.location

import app.location.LocationError
import app.location.LocationFix

interface LocationProviderFactory {
    fun create(
        powerSaving: Boolean,
        onLocationAvailable: (LocationFix) -> Unit,
        onLocationError: (LocationError) -> Unit
    ): LocationProvider
}
