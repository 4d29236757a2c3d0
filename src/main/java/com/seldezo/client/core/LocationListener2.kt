package com.seldezo.client.core

import app.location.LocationFix

/**
 * Receives each location fix.
 */
interface LocationListener2 {
    fun onLocation(location: LocationFix)
}
