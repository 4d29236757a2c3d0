package com.seldezo.platform

import app.core.audio.AudioRouter
import com.seldezo.core.bluetooth.Transport
import java.lang.ref.WeakReference

/**
 * A base class for headset policies.
 */
abstract class HeadsetPolicy(private val headset: Transport, audioRouter: AudioRouter) {
    /**
     * Held weakly so a policy does not keep the router alive. get() may return null once the
     * router is collected.
     */
    private val audioRouter: WeakReference<AudioRouter?> = WeakReference(audioRouter)

    /** Returns the mode of this policy. */
    abstract val mode: HeadsetMode

    /** Called when [headset] state is changed. */
    abstract fun onStateChanged(state: Transport.State, oldState: Transport.State)

    abstract fun reset()
}
