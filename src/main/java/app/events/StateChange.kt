/*
 * Event carrying a connection quality level and enabled flag; isConnecting is true only while the
 * level is RECONNECTING.
 */
package app.events

import app.expiry.ConnectionQualityLevel

class StateChange(val state: ConnectionQualityLevel, val enabled: Boolean) : Event(112) {
    val isConnecting: Boolean get() = state == ConnectionQualityLevel.RECONNECTING
}
