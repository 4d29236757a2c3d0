package com.seldezo.client.core

import android.os.SystemClock
import com.seldezo.platform.AppGlobals

/**
 * Tracks connection state, holds and the current status. It calls onStatusChanged only when the
 * combined state flips, and it throttles statuses for a period after connecting.
 */
class StatusThrottle(private val events: StatusEvents) {
    private var connected: Boolean = false
    private var busy: Boolean = false
    private var waiting: Boolean = false
    private var suspended: Boolean = false
    private var status: String? = null
    private var lastState: Boolean = false
    private var throttleUntil: Long = 0
    private var holds = 0

    /**
     * Starts throttling once connected and not busy, unless a throttle period is already set.
     * Disconnecting clears the period without logging.
     */
    private fun updateThrottle() {
        if (getConnected()) {
            if (getBusy() || throttleUntil != 0L) {
                return
            }
            this.throttle(true)
            return
        }
        this.throttleUntil = 0
    }

    /**
     * Fires only on a transition, so repeated setters with the same result do not notify.
     */
    private fun notifyChanged() {
        val state = computeState()
        if (this.lastState == state) {
            return
        }
        this.lastState = state
        this.events.onStatusChanged()
    }

    /**
     * Any connected, busy or suspended state blocks. When idle, waiting or an outstanding hold
     * still blocks.
     */
    val isBlocked: Boolean
        get() {
            synchronized(this) {
                if (isIdle) {
                    return getWaiting() || holds > 0
                }
                return true
            }
        }

    fun release() {
        synchronized(this) {
            // acquire and release must be paired. An extra release drives holds negative, and
            // computeState then ignores them.
            holds--
            notifyChanged()
        }
    }

    fun hasStatus(): Boolean {
        val result: Boolean
        synchronized(this) {
            result = this.status != null
        }
        return result
    }

    fun getStatus(): String? {
        return synchronized(this) { status }
    }

    fun getWaiting(): Boolean {
        return synchronized(this) { waiting }
    }

    fun getConnected(): Boolean {
        return synchronized(this) { connected }
    }

    fun getBusy(): Boolean {
        return synchronized(this) { busy }
    }

    fun getSuspended(): Boolean {
        return synchronized(this) { suspended }
    }

    /**
     * Busy always counts as throttled. An expired period is cleared and logged on the first read
     * after it ends.
     */
    val isThrottled: Boolean
        get() {
            if (getBusy()) {
                return true
            }
            var until = throttleUntil
            val now = SystemClock.elapsedRealtime()
            if (until != 0L && until <= now) {
                throttleUntil = 0
                AppGlobals.instance.coreSettings.log("(STATUS) Status throttling complete")
            }
            return now < until
        }

    fun acquire() {
        synchronized(this) {
            holds++
            notifyChanged()
        }
    }

    val isIdle: Boolean
        get() = !getConnected() && !getBusy() && !getSuspended()

    fun setStatus(status: String?) {
        synchronized(this) {
            this.status = status
            this.notifyChanged()
        }
    }

    fun setWaiting(waiting: Boolean) {
        synchronized(this) {
            this.waiting = waiting
            this.notifyChanged()
        }
    }

    fun setConnected(connected: Boolean) {
        synchronized(this) {
            this.connected = connected
            this.notifyChanged()
            // State is notified before the throttle is updated, so listeners see the new flag
            // first.
            updateThrottle()
        }
    }

    fun setBusy(busy: Boolean) {
        synchronized(this) {
            this.busy = busy
            this.notifyChanged()
            updateThrottle()
        }
    }

    fun setSuspended(suspended: Boolean) {
        synchronized(this) {
            this.suspended = suspended
            this.notifyChanged()
        }
    }

    fun throttle(enable: Boolean) {
        val limit: Long
        val until: Long
        if (enable) {
            until = throttleUntil
            // A period still running is kept and not extended.
            if (until != 0L && until > SystemClock.elapsedRealtime()) return

            // The period is 30 ms per factor unit, but never below 1000 ms. For example, factor 20
            // gives 600, raised to 1000; factor 100 gives 3000 ms.
            limit = (30L * this.events.getThrottleFactor()).coerceAtLeast(1000)
            AppGlobals.instance.coreSettings.log("(STATUS) Throttling statuses for $limit ms")
            throttleUntil = SystemClock.elapsedRealtime() + limit
        } else if (throttleUntil != 0L) {
            this.throttleUntil = 0L
            AppGlobals.instance.coreSettings.log("(STATUS) Status throttling cancelled")
        }
    }

    /**
     * True when the throttle is not idle, is waiting, has a status, or has any holds.
     */
    fun computeState(): Boolean = !isIdle || getWaiting() || hasStatus() || holds > 0
}
