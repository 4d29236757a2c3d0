/*
 * Wraps a ButtonData that may be null and hands the same reference back through getButton.
 */
package com.seldezo.pttbuttons

class ButtonHolder(private val button: ButtonData?) {
    fun getButton() = button
}
