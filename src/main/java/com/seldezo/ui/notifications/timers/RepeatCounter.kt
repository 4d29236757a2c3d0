/*
 * Tracks how many repeats one alert has left, counting ticks already played.
 */
package com.seldezo.ui.notifications.timers

import kotlin.math.max

class RepeatCounter(remaining: Int) {
    private var ticks = 0
    private var remaining = remaining

    fun updateRemaining(repeatCount: Int) {
        // For example, 2 ticks played and a new count of 5 leave 3 repeats.
        remaining = max(0, repeatCount - ticks)
    }

    fun isExpired(): Boolean = remaining < 1

    fun tick() {
        ++ticks
        if (remaining > 0) --remaining
    }
}
