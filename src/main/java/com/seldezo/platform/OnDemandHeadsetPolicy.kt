/*
 * Headset policy that reports the ONDEMAND mode and does nothing on transport state changes or on
 * reset.
 */
package com.seldezo.platform

import app.core.audio.AudioRouter
import com.seldezo.core.bluetooth.Transport

class OnDemandHeadsetPolicy(hw: Transport, r: AudioRouter) : HeadsetPolicy(hw, r) {

    override fun onStateChanged(state: Transport.State, oldState: Transport.State) {}
    override fun reset() {}
    override val mode: HeadsetMode get() = HeadsetMode.ONDEMAND
}
