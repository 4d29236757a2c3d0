/*
 * Keys the timer map of SoundTimerManager by notification type and channel flag, comparing both
 * fields.
 */
package com.seldezo.ui.notifications.timers

class SoundTimerIndex(val type: Int, val channel: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SoundTimerIndex
        if (type != other.type) return false
        if (channel != other.channel) return false
        return true
    }

    /**
     * For example, type 5 with channel hashes to 1000005, and without channel to 2000005.
     */
    override fun hashCode(): Int = type + if (channel) 1_000_000 else 2_000_000
    override fun toString(): String = "SoundTimerIndex(type=$type, channel=$channel)"
}
