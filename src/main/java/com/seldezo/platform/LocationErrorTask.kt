/*
 * Passes a location error to the provider's listener, if it is still referenced.
 */
package com.seldezo.platform

import app.location.LocationError

internal class LocationErrorTask(private val owner: LocationProvider, private val error: LocationError) : Runnable {

    override fun run() {
        owner.events.get()?.onError(error)
    }
}
