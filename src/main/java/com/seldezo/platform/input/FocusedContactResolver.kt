/*
 * Resolves which contact a PttButton should act on by trying, in turn, the button's own contact,
 * the work queue's current contact, the client's recent channel, a contact from the
 * focused-contact provider, and finally the work queue as recorded. The first three steps run only
 * while the client has a work queue, and the button and recent-channel candidates pass through a
 * private check that rejects channels with status 0 and unavailable users. The stop flag travels
 * down to that check, where it allows side effects on the client: reselecting the default contact
 * and posting a cleared channel flag.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact as PttButton
import com.seldezo.platform.ConnectionInfo
import app.roster.ChannelUser
import app.roster.Contact
import app.roster.User

class FocusedContactResolver(private val client: ClientCore?, private val focusedContactProvider: () -> Contact?) : ContactFinder {
    /**
     * mark is true only for the recent-channel candidate, so only that path may call
     * selectDefaultContact.
     */
    private fun lookup(mark: Boolean, channel: ChannelRef, contact: Contact, shouldSetChannel: Boolean): ContactFinder.LookupResult {
        if (mark && shouldSetChannel && contact.isSelectedFlag) {
            client?.selectDefaultContact(false)
        }
        var user: ChannelUser? = null
        var title: String? = null
        if (contact.isChannel) {
            if (contact.status == 0) {
                if (shouldSetChannel) {
                    client?.postSetChannelFlag(contact.name, false)
                }
                return ContactFinder.LookupResult(ConnectionInfo(null, null, null), true)
            }
            // Title and channel user are copied only when the contact is the one already in the
            // work queue; otherwise they stay null.
            if (channel.contact?.isSameContact(contact) == true) {
                title = channel.title
                user = channel.contactInfo
            }
        } else if (contact is User && !contact.isAvailable) {
            return ContactFinder.LookupResult(ConnectionInfo(null, null, null), true)
        }
        return ContactFinder.LookupResult(ConnectionInfo(contact, title, user), false)
    }

    override fun lookup(button: PttButton, stop: Boolean, subIndex: Int): ContactFinder.LookupResult {
        val channel = client?.workQueue
        if (channel != null) {
            var contact = client?.contacts?.getContact(button.getContact(subIndex, client.account.id))
            if (contact != null) {
                return lookup(false, channel, contact, stop)
            }

            contact = channel.contact
            if (contact != null) {
                // The queue's own contact is returned without the status or availability checks.
                return ContactFinder.LookupResult(ConnectionInfo(contact, channel.title, channel.contactInfo), false)
            }

            contact = client?.recentChannel
            if (contact != null) {
                return lookup(true, channel, contact, stop)
            }
        }

        // If neither of the lookups work fall back to the focused contact
        val focusedContact = focusedContactProvider.invoke()
        if (focusedContact != null) {
            return ContactFinder.LookupResult(ConnectionInfo(focusedContact, null, null), false)
        }

        // If we still can't find a contact just fill in the recorded channel
        val workQueue = client?.workQueue
        if (workQueue == null) {
            return ContactFinder.LookupResult(ConnectionInfo(null, null, null), true)
        }

        return ContactFinder.LookupResult(ConnectionInfo(workQueue.contact, workQueue.title, workQueue.contactInfo), false)

    }

    override fun findContact(button: PttButton, subIndex: Int): ConnectionInfo {
        return resolveContact(button, subIndex, true)
    }

    override fun resolveContact(button: PttButton, subIndex: Int, stop: Boolean): ConnectionInfo {
        return lookup(button, stop, subIndex).contact
    }

}
