/*
 * Records dispatch call changes in the message history. Each callback does nothing unless the
 * channel's state reports active. It reads the history through the supplied function, skipping the
 * write when that returns null.
 */
package com.seldezo.client.core.dispatch

import app.roster.Contact
import app.roster.ChannelUser
import app.history.MessageDatabase
import app.dispatch.CallListener
import app.dispatch.DispatchCall
import app.dispatch.DispatchChannel

class CallEventListener(
    private val environment: CallEnvironment,
    private val getHistory: () -> MessageDatabase?
) : CallListener {

    override fun onCallAdded(channel: DispatchChannel, call: DispatchCall) {
        if (channel.state?.isActive() != true) return
        // The true flag marks an added call; onCallRemoved writes the same entry with false.
        getHistory()?.addCall(channel, call.user, call.userDisplayName, true, call.id)
    }

    override fun onCallUpdated(channel: DispatchChannel, call: DispatchCall) {
        if (channel.state?.isActive() != true) return
        // The dispatcher's display name comes from the contact list and is null when the contact
        // is unknown.
        val contact = environment.getContactList().getContact(call.dispatcher)
        // Passed negated below, so the flag is true when someone other than the own user is the
        // call's dispatcher.
        val isDispatcher = Contact.namesEqual(environment.getUsername(), call.dispatcher)
        getHistory()?.addDispatchCall(channel, call.user, call.userDisplayName,
            ChannelUser.createTyped(call.dispatcher, contact?.displayName), !isDispatcher, call.id)
    }

    override fun onCallRemoved(channel: DispatchChannel, call: DispatchCall) {
        if (channel.state?.isActive() != true) return
        getHistory()?.addCall(channel, call.user, call.userDisplayName, false, call.id)
    }
}
