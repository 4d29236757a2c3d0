/*
 * Headset policy whose mode is HQ; it ignores state changes and reset calls.
 */
package com.seldezo.platform

import app.core.audio.AudioRouter
import com.seldezo.core.bluetooth.Transport

/**
 * High quality headset policy.
 */
class HqHeadsetPolicy(
    headset: Transport,
    audioRouter: AudioRouter,
) : HeadsetPolicy(headset, audioRouter) {

    override val mode: HeadsetMode
        get() = HeadsetMode.HQ

    override fun onStateChanged(state: Transport.State, oldState: Transport.State) {
        // Ignore
    }

    override fun reset() {
        // Ignore
    }
}
