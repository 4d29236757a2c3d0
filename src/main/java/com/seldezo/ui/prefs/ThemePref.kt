/*
 * Stores a Boolean theme flag under "theme" in the KeyValueStore as the int 1 or 0. Reads treat
 * any nonzero int as true, and a missing store or key as false. localValue is always false, and
 * serverValue repeats value.
 */
package com.seldezo.ui.prefs

import com.seldezo.core.KeyValueStore

/**
 * THEME PREF
 *
 * Tracks the app UI theme based on user preference.
 */
class ThemePref : PrefItem<Boolean>() {
    override val name: String
        get() = key

    override val defaultValue: Boolean
        get() = false

    override var value: Boolean
        get() {
            val s: KeyValueStore? = storage
            val v: Int = s?.getInt2(key, 0) ?: 0
            // Example: a stored 2 reads as true. Only 0, or no stored value, reads as false.
            return v != 0
        }
        set(value) {
            setThemeEnabled(value)
        }

    override val localValue: Boolean
        get() = false

    override val serverValue: Boolean
        get() = value

    fun setThemeEnabled(value: Boolean) {
        // Observers are told on every call, even when the flag did not change or storage is null.
        storage?.setInt(key, if (value) 1 else 0)
        notifyObservers()
    }

    // --- PRIVATE

    private val key = "theme"
}
