/*
 * Changes the selected contact in response to dedicated hardware keys and tap gestures. Ruggear
 * key codes 178 and 177 step through channels, Telo P3 and P2 keys step forward and back in the
 * current mode, and key code 11288 cycles the mode through recents, channels and users. Tapped and
 * double-tapped button events step through recents. Each step resolves a target, sets it on the
 * client, then plays it through the action sink unless both the old and new contacts are null.
 */
package com.seldezo.platform.input

import app.text2.Strings
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.client.core.ModeContactView
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.RuggearButtonHandler
import com.seldezo.platform.buttons.TeloKeys
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.ui.ContactNavigation

class ContactSwitchHandler(
    private val client: ClientCore?,
    private val contactSelector: ActionSink?,
    private val teloSdk: () -> ModeContactView?,
    private val languageManager: Strings,
    private val logger: LogWriter,
) {
    /**
     * label is passed to languageManager.getString to get the text shown when the mode changes.
     */
    private enum class ContactSwitchMode(val label: String) {
        RECENTS("recents"),
        CHANNELS("contacts_channels"),
        USERS("contacts_users")
    }

    private val modes = ContactSwitchMode.values()
    /**
     * Starts at RECENTS, changes only through the mode-cycling key, and persists between calls.
     */
    private var mode = ContactSwitchMode.RECENTS

    private fun switchToContact(contact: app.roster.Contact?) {
        logger.logWarning("(BUTTONS) Switching to ${contact?.name}");
        // prev is read before setSelectedContact so the null check sees the contact that was
        // current before the switch.
        val prev = client?.getWorkQueue()?.contact
        client?.setSelectedContact(contact, null, null)

        // If there wasn't a current contact, and no next contact, return
        if ((prev == null) && (contact == null)) return

        // Switch the current contact
        contactSelector?.playMessage(contact)
    }

    /**
     * In RECENTS mode this steps with ContactNavigation.previousContact and returns without
     * switching when that gives null. Channel and user modes ask the contact list for the entry
     * after the current work-queue contact and may switch to null.
     */
    private fun switchToNextContact(mode: ContactSwitchMode) {
        logger.logWarning("(BUTTONS) Switching to next contact for mode ${mode.name}");
        var contact: app.roster.Contact? = null
        when(mode) {
            ContactSwitchMode.RECENTS -> {
                contact = client?.workQueue?.contact
                contact = ContactNavigation.previousContact(contact) ?: return
            }
            ContactSwitchMode.CHANNELS -> {
                contact = client?.contacts?.getNextChannelFrom(client.getWorkQueue().contact)
            }
            ContactSwitchMode.USERS -> {
                contact = client?.contacts?.getNextContact(client.getWorkQueue().contact)
            }
        }

        switchToContact(contact)
    }

    /**
     * The mirror of switchToNextContact: RECENTS steps with ContactNavigation.nextContact and
     * stops on null, while the other modes take the previous channel or contact.
     */
    private fun switchToPreviousContact(mode: ContactSwitchMode) {
        logger.logWarning("(BUTTONS) Switching to previous contact for mode ${mode.name}");
        var contact: app.roster.Contact? = null
        when(mode) {
            ContactSwitchMode.RECENTS -> {
                contact = client?.workQueue?.contact
                contact = ContactNavigation.nextContact(contact) ?: return
            }
            ContactSwitchMode.CHANNELS -> {
                contact = client?.contacts?.getPreviousChannel(client.getWorkQueue().contact)
            }
            ContactSwitchMode.USERS -> {
                contact = client?.contacts?.getPreviousContact(client.getWorkQueue().contact)
            }
        }

        switchToContact(contact)
    }

    fun onButtonEvent(event: ButtonEvent<Contact>) {
        // TAPPED and DOUBLE_TAPPED always use RECENTS, whatever the mode field holds; every other
        // state is ignored.
        if (event.state == ButtonEvent.State.TAPPED) {
            switchToNextContact(ContactSwitchMode.RECENTS)
        }

        if (event.state == ButtonEvent.State.DOUBLE_TAPPED) {
            switchToPreviousContact(ContactSwitchMode.RECENTS)
        }
    }

    fun handleButton(button: Contact): ButtonHandleResult {
        val hardwareButton = button as? HardwarePttButton
            ?: return ButtonHandleResult.NOT_HANDLED

        // Ruggear next and previous channel keys
        if (RuggearButtonHandler.isEnabled && hardwareButton.keyCode == 178) {
            switchToNextContact(ContactSwitchMode.CHANNELS)
            return ButtonHandleResult.HANDLED
        }

        if (RuggearButtonHandler.isEnabled && hardwareButton.keyCode == 177) {
            switchToPreviousContact(ContactSwitchMode.CHANNELS)
            return ButtonHandleResult.HANDLED
        }

        if (TeloKeys.isSupported() && hardwareButton.keyCode == TeloKeys.p3KeyCode) {
            switchToNextContact(mode)
            return ButtonHandleResult.HANDLED
        }

        if (TeloKeys.isSupported() && hardwareButton.keyCode == TeloKeys.p2KeyCode) {
            switchToPreviousContact(mode)
            return ButtonHandleResult.HANDLED
        }

        // Cycle through the switch modes
        if (TeloKeys.isSupported() && hardwareButton.keyCode == 11288) {
            // Wraps with a modulo: RECENTS at index 0 goes to CHANNELS at index 1, and USERS at
            // index 2 goes to (2+1) % 3 = 0, back to RECENTS. The new label is shown through the
            // Telo view only if one is returned.
            mode = modes[(modes.indexOf(mode) + 1) % (modes.size)]
            teloSdk()?.setMode(languageManager.getString(mode.label))
            return ButtonHandleResult.HANDLED
        }

        return ButtonHandleResult.NOT_HANDLED
    }
}
