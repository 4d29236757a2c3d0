/*
 * Functional callback taking one item of type T, writable as lambda.
 */
package com.seldezo.ui.callbacks

fun interface ItemCallback<T> {
    fun accept(item: T)
}
