/*
 * Describes one button event: its state, the button it came from, a press count and press and
 * repeat flags, plus a consume call. The button type parameter is covariant (out).
 */
package com.seldezo.pttbuttons

interface ButtonEvent<out ButtonType : ButtonData> {
    enum class State {
        PRESSED,
        RELEASED,
        TAPPED,
        DOUBLE_TAPPED,
        UNCHANGED
    }

    val state: State
    val button: ButtonType
    val pressCount: Int
    val isPressed: Boolean
    val isRepeat: Boolean
    fun consume()
}
