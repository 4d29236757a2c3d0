/*
 * Simulates a headset key release when a Headset2 or Headset3 press lasts longer than the maximum
 * message time. A press schedules a task with Session, and a release or reset cancels it. When the
 * task completes, a RELEASED SimulatedPttButton for the held headset is dispatched on the UI
 * runner. A change to the setting only sets keyHeld, and the new timeout is applied at the next
 * press or timer tick.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.Contact
import com.seldezo.core.LogWriter
import com.seldezo.core.Session
import com.seldezo.platform.AppGlobals
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonHandler
import com.seldezo.pttbuttons.ButtonSourceType
import settings.SettingEntry
import settings.SettingObserver

class HeadsetFailSafeTimer(
    private val maxMessageTimeSec: SettingEntry<Int>,
    private val powerManager: Session,
    private val keyProcessor: ButtonHandler<Contact>,
    private val logger: LogWriter?
) : Session.Listener, HeadsetTimer {

    /**
     * Id of the scheduled task, kept so release and reset can cancel it; null when no timer runs.
     */
    private var timeoutId: Long? = null
    /**
     * Recomputed only when keyHeld is set, on the next down or in onTimerTick.
     */
    private var timeoutMillis: Long = computeTimeoutMillis()

    private var pendingHeadset: Contact? = null
    /**
     * Ticks since the task was scheduled, each counted as 10000 ms of the press when the remaining
     * time is recomputed.
     */
    private var repeatCount = 0
    private var keyHeld = false

    init {
        maxMessageTimeSec.addObserver(object : SettingObserver {
            override fun onChanged() {
                // Locks the timer instance rather than the observer object, so it shares the lock
                // used in onHeadsetDown and onTimerTick.
                synchronized(this@HeadsetFailSafeTimer) {
                    keyHeld = true
                }
            }
        })
    }

    /**
     * Clearing pendingHeadset means a later onTimerDone dispatches nothing.
     */
    override fun onHeadsetUp(headset: Contact) {
        repeatCount = 0
        pendingHeadset = null
        timeoutId?.let {
            logger?.logWarning("(MEDIA KEY) Got key release, cancelling fail safe timer")
            powerManager.cancelTask(it)
        }
        timeoutId = null
    }

    override fun onHeadsetDown(headset: Contact) {
        synchronized(this) {
            if (keyHeld) {
                timeoutMillis = computeTimeoutMillis()
                keyHeld = false
            }
        }
        repeatCount = 0
        if (headset.type == ButtonSourceType.Headset2 || headset.type == ButtonSourceType.Headset3) {
            pendingHeadset = headset
            logger?.logWarning(
                "(MEDIA KEY) Starting fail safe timer for headset. Key up will be simulated after $timeoutMillis ms"
            )
            timeoutId =
                powerManager.scheduleTask(timeoutMillis, 10000L, this, "headset auto kill")
        }
    }

    /**
     * When the setting changed mid-press, the remaining time is recomputed from the new timeout.
     * With 122000 ms and 3 ticks, 30000 ms have passed, so the task is rescheduled for 92000 ms.
     * Once ticks times 10000 exceeds the timeout, the release is simulated at once.
     */
    override fun onTimerTick(timeout: Long) {
        repeatCount++
        synchronized(this) {
            if (keyHeld) {
                keyHeld = false
                timeoutMillis = computeTimeoutMillis()
                if ((10000L * repeatCount) > timeoutMillis) {
                    powerManager.cancelTask(timeout)
                    onTimerDone(timeout)
                } else {
                    powerManager.cancelTask(timeout)
                    timeoutId =
                        powerManager.scheduleTask(
                            timeoutMillis - (10000L * repeatCount), 10000, this, "headset auto kill"
                        )
                }
            }
        }
    }

    override fun onTimerDone(timeout: Long) {
        logger?.logWarning("(MEDIA KEY) Button press duration exceeded max, simulating key up")
        this.timeoutId = null
        repeatCount = 0
        pendingHeadset?.let {
            // The release is dispatched on the UI runner, and pendingHeadset is cleared so it is
            // sent only once.
            AppGlobals.getUiRunner().submit {
                keyProcessor.dispatchButtonEvent(
                    SimulatedPttButton(
                        it, ButtonEvent.State.RELEASED, 0
                    ), null
                )
            }
            pendingHeadset = null
        }
    }

    override fun reset() {
        timeoutId?.let {
            logger?.logWarning("(MEDIA KEY) Reset fail safe timer")
            powerManager.cancelTask(it)
        }
        timeoutId = null
        repeatCount = 0
        pendingHeadset = null
    }

    /**
     * Uses at least 120 seconds plus a 2000 ms margin: a setting of 60 gives 122000 ms, and 300
     * gives 302000 ms.
     */
    private fun computeTimeoutMillis(): Long {
        val seconds = maxMessageTimeSec.value
        val interval = 2000L
        return ((Math.max(120, seconds) * 1000L) + interval)
    }
}
