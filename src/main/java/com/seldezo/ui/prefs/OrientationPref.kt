/*
 * Stores a fixed screen orientation under "fixed_orientation" in the KeyValueStore. Only four
 * ActivityInfo orientation constants are read back as they are. Any other stored value, and a
 * missing store, reads as -1. localValue is always -1, and serverValue repeats value.
 */
package com.seldezo.ui.prefs

import android.content.pm.ActivityInfo
import com.seldezo.core.KeyValueStore

/**
 * ORIENTATION PREF
 *
 * Tracks the fixed orientation of the UI based on user preference.
 */
class OrientationPref : PrefItem<Int>() {
    override val name: String
        get() = key

    override val defaultValue: Int
        get() = -1

    override var value: Int
        get() {
            val s: KeyValueStore? = storage
            val v: Int = s?.getInt2(key, defaultValue) ?: defaultValue

            // Example: a stored SCREEN_ORIENTATION_SENSOR, or any other value not listed here,
            // reads as -1. The setter does not filter, so such a value is kept in storage but is
            // never returned.
            return when (v) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> v
                else -> defaultValue
            }
        }
        set(value) {
            setOrientation(value)
        }

    override val localValue: Int
        get() = defaultValue

    override val serverValue: Int
        get() = value

    fun setOrientation(value: Int) {
        // There is no check for a changed value, so observers are told on every call. They are
        // also told when storage is null and nothing was written.
        storage?.setInt(key, value)
        notifyObservers()
    }

    private val key = "fixed_orientation"
}
