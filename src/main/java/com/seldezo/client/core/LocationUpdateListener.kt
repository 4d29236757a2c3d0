package com.seldezo.client.core

import app.location.LocationFix

/**
 * Receives each location fix.
 */
interface LocationUpdateListener {
    fun onLocation(location: LocationFix)
}
