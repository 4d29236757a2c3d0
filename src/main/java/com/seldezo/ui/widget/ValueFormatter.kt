/*
 * Turns a value into display text; empty means null or zero-length text.
 */
package com.seldezo.ui.widget

public interface ValueFormatter<T> {
    fun format(value: T?): CharSequence?

    fun isEmpty(value: T): Boolean {
        val text = format(value)
        return text == null || text.isEmpty()
    }
}
