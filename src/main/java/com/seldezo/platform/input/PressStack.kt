/*
 * Key event list with push, optional pruning and a handled check.
 */
package com.seldezo.platform.input

interface PressStack : List<KeyInputEvent> {
    fun push(press: KeyInputEvent, shouldClear: Boolean)
    fun isHandled(): Boolean
}
