/*
 * Counted async task that, when run, logs the timer name if verbose and passes the stored value to
 * the listener's onTimerDone.
 */
package com.seldezo.platform

import app.session.LongValue
import com.seldezo.core.Session.Listener

class TimerDoneTask(
    private val name: String?,
    private val verbose: Boolean,
    counter: LongValue,
    private val value: Long,
    private val listener: Listener?
): CountedAsyncTask("timer done - $name", counter) {
    override fun doWork2() {
        if (verbose) {
            App.getCoreSettings().logInfo("timer done [$name]")
        }
        listener?.onTimerDone(value)
    }
}
