/*
 * Reports whether an audio transport is connected. It can be limited to one device address, and it
 * can skip addresses on a blacklist. Startup registers the monitor as a transport listener and
 * cleanup removes it. The state, message and error callbacks push booleans into the subject
 * inherited from ConnectionMonitor, while isConnected reads the transport directly to give the
 * current value.
 */
package com.seldezo.pttbuttons

import com.seldezo.core.bluetooth.Transport

class AudioConnectionMonitor(
    private val audio: Transport,
    private val address: String? = null,
    private val addressBlackList: List<String> = emptyList()
) : ConnectionMonitor(),
    Transport.Listener {

    override val isConnected: Boolean
        get() {
            // With no address set, any ready transport counts as connected; otherwise the
            // transport must also match that address, and the blacklist is not consulted here.
            return audio.isReady && (address == null || audio.matchesDevice(address))
        }

    override fun startup() {
        super.startup()
        audio.addListener(this)
    }

    override fun cleanup() {
        super.cleanup()
        audio.removeListener(this)
    }

    override fun onStateChanged(
        address: String?, state: Transport.State, oldState: Transport.State
    ) {
        if (isAddressFiltered(address)) return
        // Only CONNECTED counts as connected; every other state reports false.
        val isConnected = state == Transport.State.CONNECTED
        connectionChangesInternal.onNext(isConnected)
    }

    override fun onMessage(
        connected: Boolean, address: String?
    ) {
        if (isAddressFiltered(address)) return
        connectionChangesInternal.onNext(connected)
    }

    override fun onError(
        connected: Boolean, address: String?
    ) {
        // Errors filter only by the configured address and skip the blacklist check, so an error
        // reported for a blacklisted address still emits.
        if (this.address != null && this.address != address) return
        connectionChangesInternal.onNext(connected)
    }

    override fun onReady() {}

    override fun onEnabledChanged(enabled: Boolean) {}

    private fun isAddressFiltered(
        address: String?
    ): Boolean {
        // && binds tighter than ||, so an address is filtered when a fixed address is set and
        // differs, or when a non-null address is on the blacklist. Example: with no fixed address
        // and blacklist [X], a callback for X is dropped and a callback with a null address
        // passes.
        return this.address != null && this.address != address || address != null && addressBlackList.contains(
            address
        )
    }
}
