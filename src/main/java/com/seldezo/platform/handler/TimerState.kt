/*
 * Holds one timer's fixed settings (tag, delay, interval, deadline, repeat flag) together with
 * mutable state: a fire count, a callback and an optional intent.
 */
package com.seldezo.platform.handler

import android.content.Intent
import com.seldezo.core.Session

class TimerState(callback: Session.Listener?, tag: String?, intentIcon: Boolean, delay: Long, interval: Long, deadline: Long) {
    var callback = callback
        private set
    var count: Long = 0
        private set
    val deadline: Long
    val delay: Long
    val interval: Long
    var intent: Intent? = null
    val isRepeating: Boolean
    val tag: String?
    fun increment() {
        count++
    }

    /**
     * The comparison is exact. After three increment calls, matchesCount(3) is true and
     * matchesCount(2) is false.
     */
    fun matchesCount(value: Long): Boolean {
        return (count == value)
    }

    /**
     * Clears only the count and callback. Tag, timing values and intent stay unchanged.
     */
    fun reset() {
        count = 0
        callback = null
    }

    init {
        this.tag = tag
        this.isRepeating = intentIcon
        this.delay = delay
        this.interval = interval
        this.deadline = deadline
    }
}
