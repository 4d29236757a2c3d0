/*
 * A KeyEvent built from an action and a key code, whose toString puts "Simulated key press from"
 * and the source before the standard text.
 */
package com.seldezo.platform.input

import android.view.KeyEvent

class SeldezoSimulatedKeyEvent(action: Int, keycode: Int, private val source: String) : KeyEvent(action, keycode) {

    override fun toString(): String {
        return StringBuilder("Simulated key press from ").append(source).append(' ').append(super.toString()).toString()
    }
}
