package com.seldezo.ui.viewmodel

/**
 * Consumable value: one-time utilizable wrapper for single-use values.
 * @property value Value to wrap.
 */
class ConsumableValue<out T>(private val value: T) {

    // has the value been consumed
    private var consumed = false

    /**
     * Returns wrapped value on the first call, `null` after.
     */
    fun consume(): T? {
        // Every call after the first returns null, so a wrapped null cannot be told apart from a
        // consumed value.
        if (consumed) {
            return null
        }
        consumed = true
        return value
    }
}
