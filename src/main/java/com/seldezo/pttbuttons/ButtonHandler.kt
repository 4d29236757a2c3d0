/*
 * Contract for handlers that turn Android key events into a ButtonResult and dispatch button
 * events with an optional KeyIdentifier. Every method is annotated to run on the main thread.
 */
package com.seldezo.pttbuttons

import android.view.KeyEvent
import androidx.annotation.MainThread

interface ButtonHandler<ButtonType : ButtonData> {
    @MainThread
    fun onKeyEvent(event: KeyEvent?): ButtonResult
    @MainThread
    fun reset()
    @MainThread
    fun dispatchButtonEvent(
        event: ButtonEvent<ButtonType>,
        keyIdentifier: KeyIdentifier?
    )

    @MainThread
    fun release()
}
