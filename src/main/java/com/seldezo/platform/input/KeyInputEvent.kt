/*
 * Adapts an Android KeyEvent into a KeyPress, copying its fields from the event at construction
 * and taking the state from the given ButtonResult.
 */
package com.seldezo.platform.input

import android.view.KeyEvent
import com.seldezo.pttbuttons.ButtonResult

class KeyInputEvent(val event: KeyEvent, result: ButtonResult) : KeyPress {
    override val state: ButtonResult = result
    override val keyCode: Int = event.keyCode
    override val repeatCount: Int = event.action

    override fun toString(): String {
        return event.toString()
    }
}
