/*
 * Keeps one SoundTimer per type and channel pair and routes notification ids to them. schedule
 * skips counts below 1 and plays a count of 1 directly. For higher counts it adds the id to a
 * shared timer created on demand, whose onIdle removes that timer from the map. refresh pushes the
 * current settings into every timer, and cancel removes an id from each timer that holds it.
 */
package com.seldezo.ui.notifications.timers

import com.seldezo.ui.notifications.NotificationItem

import java.util.ArrayList
import java.util.HashMap

abstract class SoundTimerManager {
    private val timers: HashMap<SoundTimerIndex, SoundTimer> = HashMap()

    fun refresh() {
        for ((k, v) in timers) {
            v.reconfigure(getRepeatCount(k.type, k.channel), getPeriod(k.type, k.channel))
        }
    }

    fun schedule(id: String, item: NotificationItem, channel: Boolean) {
        val i = getRepeatCount(item.type, channel)
        if (i < 1) {
            return
        }
        if (i == 1) {
            play(item, channel)
            return
        }
        val t = timers.getOrPut(
            SoundTimerIndex(item.type, channel),
            {
                val period = getPeriod(item.type, channel)
                object: SoundTimer(i, period) {
                    override fun onFire() {
                        play(item, channel)
                    }
                    override fun onIdle() {
                        timers.remove(SoundTimerIndex(item.type, channel))
                    }
                }
            }
        )
        t.addId(id)
    }

    fun cancel(id: String) {
        // Matches are collected first because removeId may call onIdle, which removes entries from
        // the map being iterated.
        var toRemove: ArrayList<SoundTimer>? = null
        for ((_, v) in timers) {
            if (v.hasId(id)) {
                if (toRemove == null) {
                    toRemove = ArrayList()
                }
                toRemove.add(v)
            }
        }
        if (toRemove != null) {
            for (t in toRemove) {
                t.removeId(id)
            }
        }
    }

    protected abstract fun getPeriod(type: Int, channel: Boolean): Long
    protected abstract fun getRepeatCount(type: Int, channel: Boolean): Int
    protected abstract fun play(item: NotificationItem, channel: Boolean)
}
