/*
 * Headset policy whose mode is IMMEDIATE; it ignores state changes and reset calls.
 */
package com.seldezo.platform

import app.core.audio.AudioRouter
import com.seldezo.core.bluetooth.Transport

/**
 * Immediate headset policy.
 */
class ImmediateHeadsetPolicy(
    headset: Transport,
    audioRouter: AudioRouter,
): HeadsetPolicy(headset, audioRouter) {

    override val mode: HeadsetMode
        get() = HeadsetMode.IMMEDIATE

    override fun onStateChanged(state: Transport.State, oldState: Transport.State) {
        // Ignore
    }

    override fun reset() {
        // Ignore
    }
}
