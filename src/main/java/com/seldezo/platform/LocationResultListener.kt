/*
 * Callbacks of a location request: the resolved position with an optional address, start, finish
 * and errors.
 */
package com.seldezo.platform

import app.location.LocationError
import app.roster.Contact

interface LocationResultListener {
    fun onLocationResolved(contact: Contact?, latitude: Double, longitude: Double, reverseGeocodedLocation: String?, accuracy: Double)
    fun onRequestStarted()
    fun onRequestFinished()
    fun onError(error: LocationError?)
}
