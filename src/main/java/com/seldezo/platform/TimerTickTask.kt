/*
 * Counted async task that, when run, logs the timer name if verbose and passes the stored value to
 * the listener's onTimerTick.
 */
package com.seldezo.platform

import app.session.LongValue
import com.seldezo.core.Session.Listener

class TimerTickTask(
    private val name: String?,
    private val verbose: Boolean,
    counter: LongValue,
    private val value: Long,
    private val listener: Listener?
): CountedAsyncTask("timer tick - $name", counter) {
    override fun doWork2() {
        if (verbose) {
            App.getCoreSettings().logInfo("timer tick [$name]")
        }
        listener?.onTimerTick(value)
    }
}
