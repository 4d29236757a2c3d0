/*
 * Handles a single case: action 2 on a BluSkye PTT button triggers the talk state's secondary
 * action and returns HANDLED, even when the session or talk state is null. Every other combination
 * returns NOT_HANDLED.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.platform.buttons.BluSkyePttButton
import com.seldezo.pttbuttons.ButtonResult

class ButtonPressHandler(private val session: ClientCore?) {

    fun handleKey(button: Contact, action: Int): ButtonResult {
        if (button is BluSkyePttButton && action == 2) {
            session?.talkState?.handleSecondaryAction()
            return ButtonResult.HANDLED
        }
        return ButtonResult.NOT_HANDLED
    }
}
