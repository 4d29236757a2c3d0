/*
 * Plays a repeating sound for a set of ids, each with its own RepeatCounter. When no task is
 * running, addId fires at once and then schedules a MainTimer. Each alarm ticks every counter,
 * fires once, and drops the counters that have expired. When no ids remain, the task is stopped
 * and onIdle is called. reconfigure applies a new count and period, and times the next alarm from
 * the last fire.
 */
package com.seldezo.ui.notifications.timers

import android.os.SystemClock
import com.seldezo.platform.timer.BaseTimer
import com.seldezo.platform.timer.MainTimer

abstract class SoundTimer(private var repeatCount: Int, private var period: Long) {
    private var startTime: Long = 0
    private var task: BaseTimer? = null
    private val counters: MutableMap<String, RepeatCounter> = HashMap()

    fun addId(id: String) {
        counters[id] = RepeatCounter(repeatCount)
        if (task == null) {
            // Only the first id fires here; ids added later join the running schedule without an
            // extra play.
            tickCounters()
            // A count of 1 expires on this first tick, so no task gets scheduled.
            if (pruneExpired()) {
                schedule(period)
            }
        }
    }

    fun reconfigure(repeatCount: Int, period: Long) {
        val p = this.period
        this.repeatCount = repeatCount
        this.period = period
        for ((_, v) in counters) {
            v.updateRemaining(repeatCount)
        }
        if (pruneExpired()) {
            if (this.period != p) {
                cancelTask()
                // The delay counts from the last fire: startTime 1000, new period 500 and now 1200
                // give 300.
                schedule(startTime + this.period - SystemClock.elapsedRealtime())
            }
        }
    }

    fun hasId(id: String): Boolean = counters.contains(id)

    fun removeId(id: String) {
        counters.remove(id)
        pruneExpired()
    }

    private fun pruneExpired(): Boolean {
        val i = counters.keys.iterator()
        while (i.hasNext()) {
            val k = i.next()
            val c = counters[k]
            if (c == null || c.isExpired()) {
                i.remove()
            }
        }
        if (counters.isEmpty()) {
            cancelTask()
            onIdle()
            return false
        }
        return true
    }

    private fun tickCounters() {
        startTime = SystemClock.elapsedRealtime()
        for ((_, v) in counters) {
            v.tick()
        }
        onFire()
    }

    private fun schedule(p: Long) {
        val t = MainTimer()
        task = t
        t.schedule(p, { onAlarm(this) }, "repeating alert")
    }

    private fun cancelTask() {
        task?.stop()
        task = null
    }

    protected abstract fun onFire()
    protected abstract fun onIdle()

    companion object {
        private fun onAlarm(timer: SoundTimer) {
            timer.tickCounters()
            if (timer.pruneExpired()) {
                // Restart the timer when the period no longer matches the running one
                if (timer.period != timer.task?.delay) {
                    timer.cancelTask()
                    timer.schedule(timer.period)
                }
            }
        }
    }
}
