/*
 * Decides how a button press and release are treated and returns a ButtonHandleResult. A press,
 * and the release of a toggle button, look the button up through ContactFinder and reject some
 * contacts. They treat a volume key with no contact as NOT_HANDLED and offer the rest to
 * ClientCore.onContactSelected. Whether the talk state holds an outgoing message picks the branch,
 * and on release it is the thing that gets ended.
 */
package com.seldezo.platform.input

import android.view.KeyEvent
import app.roster.ChannelWithSettings
import app.roster.UserAction
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.platform.buttons.KeyPttButton
import com.seldezo.pttbuttons.ButtonSourceType

class ButtonRouter(
    private val client: ClientCore?,
    private val contactFinder: ContactFinder
) {
    /**
     * Toggle buttons, and any button while a message is outgoing, skip the selection block and go
     * straight to the volume-key checks below. For example, a non-toggle press with nothing
     * outgoing, whose contact offers DIRECT_VOICE_MESSAGE, gives ERROR.
     */
    fun routeKeyDown(button: Contact, event: KeyEvent?, index: Int): ButtonHandleResult {
        val lookupResult = contactFinder.lookup(button, true, index)
        if (lookupResult.failed) {
            return ButtonHandleResult.ERROR
        }
        val lookupContact = lookupResult.contact
        val lookupConnectedContact = lookupContact.primary
        if (!button.isToggle && !hasActiveChannel()) {
            if (lookupConnectedContact is ChannelWithSettings && lookupConnectedContact.hasPermissionTwo()) {
                return ButtonHandleResult.ERROR
            } else if (lookupConnectedContact == null && (event?.let {
                    KeyPttButton.isVolumeKeyCode(it.keyCode)
                } == true)
            ) {
                return ButtonHandleResult.NOT_HANDLED
            } else if (lookupConnectedContact != null) {
                if (lookupConnectedContact.getActions().contains(UserAction.DIRECT_VOICE_MESSAGE)) {
                    return ButtonHandleResult.ERROR
                }
            }
            // The selection gets the lookup's primary contact, label and extra; a true return
            // means the client took the press.
            if (client != null && client.onContactSelected(button.type, button, null, null, lookupContact.primary, lookupContact.label, lookupContact.extra)) {
                return ButtonHandleResult.HANDLED
            }
            if (!(event != null && KeyPttButton.isVolumeKeyCode(event.keyCode) && lookupConnectedContact == null
                )
            ) {
                return ButtonHandleResult.HANDLED
            }
        }
        if (event != null && KeyPttButton.isVolumeKeyCode(event.keyCode) && lookupConnectedContact == null) {
            // For a volume key with no contact, the button is resolved again at index 0 without
            // acting. A toggle button is IGNORED only when that also yields no primary and nothing
            // is outgoing.
            val resolvedContact = contactFinder.resolveContact(button, 0, false)
            if (button.isToggle) {
                if (!hasActiveChannel() && resolvedContact.primary == null) {
                    return ButtonHandleResult.IGNORED
                }
            } else if (!hasActiveChannel()) {
                return ButtonHandleResult.IGNORED
            }
        }
        return ButtonHandleResult.HANDLED
    }

    /**
     * A release while a message is outgoing is always HANDLED. The message is only scheduled to
     * end for a Screen button or one matching the message's route, so releasing an unrelated
     * button leaves it running.
     */
    fun routeKeyUp(button: Contact, event: KeyEvent?, index: Int): ButtonHandleResult {
        val talkState = client?.talkState
        val message = talkState?.outgoingMessage
        if (message != null) {
            val route = message.route
            if (button.type == ButtonSourceType.Screen || route?.isSameAs(button) == true) {
                client?.scheduleMessageEnd()
            }
            return ButtonHandleResult.HANDLED
        }
        if (!button.isToggle) {
            return ButtonHandleResult.IGNORED
        }
        val lookupResult = contactFinder.lookup(button, true, index)
        if (lookupResult.failed) {
            return ButtonHandleResult.ERROR
        }
        val lookupContact = lookupResult.contact
        val lookupConnectedContact = lookupContact.primary
        if (lookupConnectedContact == null && (event?.let {
                KeyPttButton.isVolumeKeyCode(it.keyCode)
            } == true)
        ) {
            return ButtonHandleResult.NOT_HANDLED
        } else if (lookupConnectedContact != null) {
            if (lookupConnectedContact.getActions().contains(UserAction.DIRECT_VOICE_MESSAGE)) {
                return ButtonHandleResult.ERROR
            }
        }
        if (client != null && client.onContactSelected(
                button.type, button, null, null, lookupConnectedContact, lookupContact.label,
                lookupContact.extra
            )
        ) {
            return ButtonHandleResult.HANDLED
        }
        if (event != null && KeyPttButton.isVolumeKeyCode(event.keyCode) && lookupContact.primary == null) {
            return ButtonHandleResult.IGNORED
        }
        return ButtonHandleResult.HANDLED
    }

    private fun hasActiveChannel(): Boolean {
        return client?.talkState?.outgoingMessage != null
    }
}
