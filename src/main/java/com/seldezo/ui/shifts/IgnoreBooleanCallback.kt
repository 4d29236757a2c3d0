/*
 * Shared Boolean callback that discards its argument and does nothing.
 */
package com.seldezo.ui.shifts

internal object IgnoreBooleanCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
