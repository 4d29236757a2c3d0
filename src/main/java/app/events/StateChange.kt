package app.events

import app.expiry.ConnectionQuality2

/**
 * Pairs a connection quality with an enabled flag for event listeners.
 */
class StateChange(val state: ConnectionQuality2, val enabled: Boolean) : Event(112) {
    val isConnecting: Boolean get() = state == ConnectionQuality2.RECONNECTING
}
