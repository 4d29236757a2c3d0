/*
 * Schedules one job at a time per instance through TimerManager, with all state guarded by a lock.
 * schedule registers a TimerJob on the runner the subclass supplies and remembers its id; stop
 * cancels it and resets state. Firing does not clear timerId, so stop must be called before the
 * next schedule. The job ignores any id other than the current timerId.
 */
package com.seldezo.platform.timer

import app.device.TaskExecutor
import app.session.CrashReporter
import app.session.TaskRunner
import app.session.TimerJob
import com.seldezo.client.core.logWarning
import com.seldezo.platform.TimerManager

abstract class BaseTimer : TaskRunner {

    /**
     * -1 means no timer is scheduled.
     */
    private var timerId: Long = -1L

    /**
     * Holds the delay passed to the last accepted schedule call. It returns to 0 after stop.
     */
    private var scheduledTime = 0L

    protected abstract fun createRunner(): TaskExecutor

    private val lock = Object()

    override fun getDelay() = synchronized(lock) { scheduledTime }

    override fun schedule(delay: Long, run: Runnable, tag: String?) = synchronized(lock) {
        if (timerId != -1L) {
            val msg = "An attempt to start a running timer"
            logWarning(msg)
            CrashReporter.log2(msg)
            return@synchronized
        }

        scheduledTime = delay
        // createRunner is called on every schedule, so the subclass picks the executor for each
        // job.
        timerId = TimerManager.get().scheduleCall(delay, object : TimerJob(createRunner()) {
            override fun onTimer(id: Long) {
                if (id != timerId) {
                    return
                }
                run.run()
            }
        }, tag)
    }

    override fun isRunning() = synchronized(lock) { timerId != -1L }

    override fun stop() = synchronized(lock) {
        if (timerId == -1L) {
            return@synchronized
        }
        val manager = TimerManager.get()
        manager.cancelTask(timerId)
        timerId = -1
        scheduledTime = 0
    }
}
