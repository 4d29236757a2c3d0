package com.seldezo.platform

import app.device.BackgroundTask
import app.session.CrashReporter
import app.session.LongValue
import java.io.IOException
import org.json.JSONException

/**
 * Async tasks that require tracking.
 * @constructor Creates a new instance.
 * @param name Task name.
 * @param counter Counter of running tasks.
 */
abstract class CountedAsyncTask(name: String?, private val counter: LongValue) :
    BackgroundTask(name) {

    /**
     * Performs the work.
     */
    override fun doWork() {
        // Execute the task
        try {
            // Any failure is caught and logged so the counter decrement below always runs.
            doWork2()
        } catch (ex: Throwable) {
            App.instance.coreSettings.logError("Failed to run async task [${this}]\n" +
                    DeviceInfo.getStackTrace2(), ex)
            // Failures are also sent to the crash reporter, besides the log.
            CrashReporter.recordException2(ex)
        }
        // Decrement the background task count
        synchronized (counter) { counter.setValue(counter.getValue() - 1L) }
        TaskScheduler.getInstance().setUserName(name)
    }

    /**
     * The counter is incremented only when the thread actually started, matching the single
     * decrement in doWork.
     */
    override fun start(): Boolean {
        TaskScheduler.getInstance().setStatus(name)
        // Start the worker thread
        val done = super.start()
        if (done) {
            // Increment the background task count
            synchronized (counter) { counter.setValue(counter.getValue() + 1L) }
        } else {
            // A failed start makes the same call as a finished task does.
            TaskScheduler.getInstance().setUserName(name)
        }
        return done
    }

    /**
     * Performs the work.
     */
    @Throws(IOException::class, JSONException::class)
    protected abstract fun doWork2()
}
