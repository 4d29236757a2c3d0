package com.seldezo.client.core.dispatch

import app.roster.Contact
import app.common.data.contacts.UserContact
import app.history.MessageDatabase
import app.dispatch.CallListener
import app.dispatch.DispatchCall
import app.dispatch.DispatchChannel
import app.common.dispatch.DispatchEnvironment

class CallEventListener(
    private val environment: DispatchEnvironment,
    private val getHistory: () -> MessageDatabase?
) : CallListener {

    /**
     * All three callbacks record nothing unless the channel has an active state; a null state
     * counts as inactive.
     */
    override fun onCallAdded(channel: DispatchChannel, call: DispatchCall) {
        if (channel.getState()?.isActive() != true) return
        // true marks the call as added; onCallRemoved writes the same entry with false.
        getHistory()?.addCallMessage(channel, call.getUser(), call.getUserDisplayName(), true, call.getId())
    }

    override fun onCallUpdated(channel: DispatchChannel, call: DispatchCall) {
        if (channel.getState()?.isActive() != true) return
        val contact = environment.getContactList().getContact(call.getDispatcher())
        // The event flag is true when the dispatcher is not the active account; the display name
        // is null when the dispatcher is not in the contact list.
        val isDispatcher = Contact.matchesName(environment.getAccountService().getActiveAccount()?.getUsername(), call.getDispatcher())
        getHistory()?.addCallEvent(channel, call.getUser(), call.getUserDisplayName(),
            UserContact.createNamed(call.getDispatcher(), contact?.getDisplayName()), !isDispatcher, call.getId())
    }

    override fun onCallRemoved(channel: DispatchChannel, call: DispatchCall) {
        if (channel.getState()?.isActive() != true) return
        getHistory()?.addCallMessage(channel, call.getUser(), call.getUserDisplayName(), false, call.getId())
    }
}
