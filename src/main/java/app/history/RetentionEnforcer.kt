/*
 * Deletes message history older than an hours setting, both on a timer and whenever the setting
 * changes. enforce is the one entry point: it clears everything for a setting of 0, drops the
 * timer for -1 or -2, and otherwise submits a cutoff deletion to the task executor. An observer
 * registered at construction calls enforce on every real change until cancelObserver removes it.
 * scheduleEnforcement stores the timer id under the object lock and then runs one pass right away.
 */
package app.history

import settings.SettingEntry
import settings.SettingObserver
import app.device.Clock
import app.device.TaskExecutor
import com.seldezo.core.Session
import java.util.concurrent.TimeUnit

class RetentionEnforcer(
    private val runner: TaskExecutor,
    private val powerManager: Session,
    val maxAgeHours: SettingEntry<Int>,
    private val getHistory: () -> MessageDatabase?,
    private val intervalMs: Long = 3600000L,
) : RetentionPolicy {
    /**
     * Created in a field initializer after the constructor properties, so it can read the current
     * setting as its starting value.
     */
    private val observer = RetentionObserver(this)
    private var retentionTask: Long? = null

    init {
        maxAgeHours.addObserver(observer)
    }

    override fun isOlderThan(ageInHours: Int): Boolean {
        // Example: 24 hours gives a cutoff 86,400,000 ms before the clock's base time. A missing
        // database counts as having no older items.
        val time = Clock.getBaseTime() -
            TimeUnit.MILLISECONDS.convert(ageInHours.toLong(), TimeUnit.HOURS)
        val history = getHistory()
        return history?.hasOlderThan(time) == true
    }

    override fun isEnabled(): Boolean = maxAgeHours.isLocal

    fun cancelObserver() {
        maxAgeHours.removeObserver(observer)
    }

    fun enforce(
        hours: Int? = null,
        resetTimer: Boolean = true,
        onComplete: Runnable? = null,
    ): Boolean {
        val w = getHistory()
        // Only a setting of 0 with no explicit hours argument clears the whole history; an
        // explicit 0 falls through to the cutoff path with the cutoff at the current time.
        if (hours == null && maxAgeHours.value == 0) {
            cancelEnforcement()
            // An empty database skips the clear and returns false.
            if (w != null && w.getItemCount() == 0) {
                return false
            }
            runner.submit(ClearHistoryTask(w))
            return true
        }
        val effectiveHours = hours ?: maxAgeHours.value
        // Negative values turn off age-based cleanup
        if (effectiveHours == -2 ||
            effectiveHours == -1
        ) {
            cancelEnforcement()
            return false
        }
        // With no timer yet, a call with resetTimer schedules one and returns false, and the pass
        // that scheduleEnforcement runs right away does the age check.
        if (retentionTask == null && resetTimer) {
            scheduleEnforcement()
            return false
        }
        val time = Clock.getBaseTime() -
            TimeUnit.MILLISECONDS.convert(effectiveHours.toLong(), TimeUnit.HOURS)
        if (w != null && w.hasOlderThan(time)) {
            runner.submit(EnforceTask(w, time, onComplete))
            return true
        }
        return false
    }

    fun scheduleEnforcement() {
        synchronized(this) {
            retentionTask?.let { powerManager.isPending(it) }
            retentionTask = powerManager.scheduleCall(intervalMs, object : Session.Listener {
                override fun onTimerFired(callId: Long) {
                    enforce()
                }
            }, "Enforce history retention")
        }
        // Runs outside the lock with resetTimer false, so this pass cannot schedule another timer.
        enforce(resetTimer = false)
    }

    fun cancelEnforcement() {
        synchronized(this) {
            retentionTask?.let { powerManager.isPending(it) }
            retentionTask = null
        }
    }

    private class RetentionObserver(private val policy: RetentionEnforcer) : SettingObserver {
        /**
         * Starts from the value at construction, so writes that leave the number unchanged trigger
         * nothing.
         */
        private var lastValue: Int = policy.maxAgeHours.value

        override fun onChanged() {
            if (policy.maxAgeHours.value == lastValue) {
                return
            }
            lastValue = policy.maxAgeHours.value
            policy.enforce()
        }
    }

    private class ClearHistoryTask(private val w: MessageDatabase?) : Runnable {
        override fun run() {
            // StopTask is handed to deleteByType so that stop runs on the same database. With a
            // null database nothing happens.
            w?.deleteByType(-1, true, StopTask(w))
        }

        private class StopTask(private val w: MessageDatabase?) : Runnable {
            override fun run() {
                w?.stop()
            }
        }
    }

    private class EnforceTask(
        private val w: MessageDatabase,
        private val cutoff: Long,
        private val onComplete: Runnable?,
    ) : Runnable {
        override fun run() {
            w.deleteOlderThan(cutoff, onComplete)
        }
    }
}
