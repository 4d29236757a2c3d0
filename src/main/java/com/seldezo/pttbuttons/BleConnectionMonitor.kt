/*
 * Tracks the connection of one button device through a client that sends status callbacks.
 * isConnected asks the client whether the address is known, startup subscribes this monitor and
 * cleanup unsubscribes it. Device events for the matching address emit true and device errors emit
 * false, while status and signal callbacks do nothing.
 */
package com.seldezo.pttbuttons

import com.seldezo.core.bluetooth.ButtonManager
import com.seldezo.core.bluetooth.StatusListener

class BleConnectionMonitor(
    val address: String,
    private val bleClient: ButtonManager
) : ConnectionMonitor(), StatusListener {

    override val isConnected: Boolean
        get() {
            return bleClient.isKnown(address)
        }

    override fun startup() {
        super.startup()
        bleClient.addStatusListener(this)
    }

    override fun cleanup() {
        super.cleanup()
        bleClient.removeStatusListener(this)
    }

    override fun onDeviceEvent(
        address: String?, messageKey: String?
    ) {
        // The stored address is non-null, so a callback with a null address is always dropped.
        if (address != this.address) {
            return
        }
        connectionChangesInternal.onNext(true)
    }

    override fun onDeviceError(
        address: String?, messageKey: String?
    ) {
        if (address != this.address) {
            return
        }
        connectionChangesInternal.onNext(false)
    }

    override fun onDeviceStatus(
        address: String?, messageKey: String?
    ) {
    }

    override fun onSignalChanged(first: Int, second: Int) {}

}
