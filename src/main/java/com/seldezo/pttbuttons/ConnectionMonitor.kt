package com.seldezo.pttbuttons

import androidx.annotation.CallSuper
import g.a.a.b.y
import g.a.a.k.a
import g.a.a.k.e

abstract class ConnectionMonitor : Connection {
    protected val connectionChangesInternal: e<Boolean> = a.N()

    final override val connectionChanges: y<Boolean> =
        connectionChangesInternal
            .s(
                {
                    // Subscribing starts the monitor; the started flag keeps it from starting
                    // twice.
                    tryStartup()
                },
                g.a.a.e.b.a.b
            )
            .r {
                tryCleanup()
            }

    private fun tryStartup() {
        if (!started) {
            startup()
        }
    }

    private fun tryCleanup() {
        // Cleans up only if the monitor is running and M() is false, so a later tryStartup can
        // start it again.
        if (!connectionChangesInternal.M() && started) {
            cleanup()
        }
    }

    private var started: Boolean = false

    /**
     * Overrides must call super, which sets started and emits the current state.
     */
    @CallSuper
    protected open fun startup() {
        started = true
        connectionChangesInternal.f(isConnected)
    }

    @CallSuper
    protected open fun cleanup() {
        started = false
    }
}
