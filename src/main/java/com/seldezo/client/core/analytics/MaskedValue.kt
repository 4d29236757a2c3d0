package com.seldezo.client.core.analytics

/**
 * A value that depends on where an event goes: each entry maps a flag mask to the value reported
 * to the destinations whose flags share a bit with that mask.
 */
class MaskedValue<T>(private val values: Map<Int, T>) {
    constructor(mask: Int, value: T) : this(mapOf(mask to value))

    /**
     * The value of the first mask that shares a bit with flags, or null when none does.
     */
    fun valueForFlags(flags: Int): T? {
        for ((mask, value) in values) {
            if ((mask and flags) != 0) {
                return value
            }
        }
        return null
    }

    override fun toString(): String = values.toString()
}
