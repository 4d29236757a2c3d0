/*
 * Tracks one device's connection through a client that takes callbacks. isConnected asks whether
 * the client supports the address, startup registers the callback and emits the current state, and
 * cleanup removes the callback. Data callbacks for the matching address emit true only when the
 * state code equals 2.
 */
package com.seldezo.pttbuttons

import com.seldezo.core.bluetooth.ButtonBridge
import com.seldezo.core.bluetooth.DeviceCallback

class SppConnectionMonitor(
    val address: String?,
    private val sppClient: ButtonBridge
) : ConnectionMonitor(), DeviceCallback {
    override val isConnected: Boolean
        get() {
            return sppClient.isSupported(address)
        }

    override fun startup() {
        super.startup()
        sppClient.addCallback(this)
        connectionChangesInternal.onNext(isConnected)
    }

    override fun cleanup() {
        super.cleanup()
        sppClient.removeCallback(this)
    }

    override fun onDataReceived(
        deviceAddress: String?,
        action: String?,
        state: Int
    ) {
        // The address may be null, so a callback with a null deviceAddress matches a monitor built
        // with a null address.
        if (deviceAddress != address) {
            return
        }
        val isConnected = state == 2
        connectionChangesInternal.onNext(isConnected)
    }

    override fun onConnectionChanged(
        deviceAddress: String?,
        deviceName: String?,
        connected: Boolean,
        deviceType: Int
    ) {
        // no op
    }
}
