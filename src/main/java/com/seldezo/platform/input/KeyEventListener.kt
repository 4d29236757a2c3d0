/*
 * Receives key down and key up for a PttButton, each with an optional KeyEvent, a sub index and an
 * optional KeyIdentifier, plus ButtonEvent notifications.
 */
package com.seldezo.platform.input

import android.view.KeyEvent
import com.seldezo.client.core.Contact as PttButton
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.KeyIdentifier

interface KeyEventListener {
    fun onKeyDown(button: PttButton, event: KeyEvent?, subIndex: Int, keyIdentifier: KeyIdentifier?): Boolean
    fun onKeyUp(button: PttButton, event: KeyEvent?, subIndex: Int, keyIdentifier: KeyIdentifier?): Boolean
    fun onButtonEvent(event: ButtonEvent<PttButton>)
}
