/*
 * Moves location results from the location manager onto the UI runner, wrapping each fix or error
 * in a task bound to the same provider.
 */
package com.seldezo.platform

import app.location.LocationError
import app.location.LocationFix
import app.location.LocationFixCallback

internal class LocationFixListener(private val provider: LocationProvider) : LocationFixCallback {

    override fun onLocation(location: LocationFix) {
        App.getUiRunner().submit(LocationFixTask(provider, location))
    }

    override fun onLocationError(error: LocationError) {
        App.getUiRunner().submit(LocationErrorTask(provider, error))
    }
}
