package com.seldezo.client.core

/**
 * Callbacks from StatusThrottle. The factor scales the throttle period in 30 ms units.
 */
interface StatusEvents {
    fun onStatusChanged()
    fun getThrottleFactor(): Int
}
