/*
 * On a type 2 press of an Aina or PTT button, looks up the button's contact and sends an SOS to
 * its primary, returning ERROR if the lookup fails and NOT_HANDLED for other buttons or press
 * types.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.platform.buttons.AinaButton
import com.seldezo.platform.buttons.PttButton

class DirectContactHandler(
    private val client: ClientCore?,
    private val contactFinder: ContactFinder,
) {
    fun handleContactButton(
        button: Contact,
        pressType: Int
    ): ButtonHandleResult {
        if ((button !is AinaButton) && (button !is PttButton)) return ButtonHandleResult.NOT_HANDLED
        if (pressType != 2) return ButtonHandleResult.NOT_HANDLED

        val result = contactFinder.lookup(button, true, pressType)
        if (result.failed) return ButtonHandleResult.ERROR

        client?.sendSos(result.contact.primary, button.type)
        return ButtonHandleResult.HANDLED
    }
}
