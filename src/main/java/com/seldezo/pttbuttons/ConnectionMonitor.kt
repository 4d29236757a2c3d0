/*
 * Base class for connection monitors that start their work when connectionChanges is first
 * subscribed and stop it when no observers remain. Subclasses push states into a BehaviorSubject,
 * so each new subscriber first gets the latest value. Subclasses override startup and cleanup and
 * must call super, which keeps the started flag in step.
 */
package com.seldezo.pttbuttons

import androidx.annotation.CallSuper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

abstract class ConnectionMonitor : Connection {
    protected val connectionChangesInternal: Subject<Boolean> = BehaviorSubject.create()

    final override val connectionChanges: Observable<Boolean> =
        connectionChangesInternal
            .doOnLifecycle(
                {
                    // Runs on every subscription, but the started flag lets only the first one
                    // call startup.
                    tryStartup()
                },
                Functions.EMPTY_ACTION
            )
            .doFinally {
                // Runs when any subscription ends; tryCleanup then stops the monitor only once the
                // subject reports no remaining observers.
                tryCleanup()
            }

    private fun tryStartup() {
        if (!started) {
            startup()
        }
    }

    private fun tryCleanup() {
        // Cleans up only if the monitor is running and has no observers left, so a later tryStartup can
        // start it again.
        if (!connectionChangesInternal.hasObservers() && started) {
            cleanup()
        }
    }

    private var started: Boolean = false

    @CallSuper
    protected open fun startup() {
        started = true
        // Emits the state as read by the subclass's isConnected, so the first subscriber gets a
        // value at once.
        connectionChangesInternal.onNext(isConnected)
    }

    @CallSuper
    protected open fun cleanup() {
        started = false
    }
}
