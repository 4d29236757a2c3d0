/*
 * Supplies a contact picker with candidates for a channel and invites the one picked.
 * buildContactList filters the client's roster into name-sorted address-book entries. Both load
 * methods then append further contacts, from the client or from the device address book. invite
 * either adds roster users to the channel through the client or sends channel invitations to email
 * and phone entries.
 */
package com.seldezo.ui

import android.app.Activity
import app.ptt.addressbook.Contact as AddressBookContact
import app.roster.ChannelWithSettings
import app.roster.Contact
import app.invite.InviteLinks.InviteType
import app.session.ObjectArrayList
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ButtonList
import com.seldezo.platform.addressbook.ContactsAddressBook

class ContactListLoader(private val contactsSource: ChannelWithSettings?) : AddressBookContactPicker() {
    /**
     * Keeps contacts of type 0 that are not hidden and not already in the channel's user list; a
     * null contactsSource skips the membership check. A missing client or roster yields an empty
     * list.
     */
    private fun buildContactList(): ObjectArrayList {
        val client = AppGlobals.getClient()
        val clientContacts = client?.contacts?.contacts
        val userList = contactsSource?.userList
        val result = ButtonList()
        if (clientContacts == null) return result

        val count = clientContacts.size
        // Weights count down from Long.MAX_VALUE, so the first kept contact gets MAX_VALUE, the
        // second MAX_VALUE minus 1, and so on.
        var weight = Long.MAX_VALUE
        var i = 0
        while (i < count) {
            val contact = clientContacts[i++] as Contact
            if (contact.type != 0 || contact.isHidden) continue

            val name = contact.name
            if ((userList != null) && (userList.findUser(name) != null)) continue

            val user = AddressBookContact(contact.id, contact.displayName, null, null, 0L)
            user.addEntry(contact.name, weight--)
            result.add(user)
        }
        result.sortWith(AddressBookContact.getNameComparator())
        return result
    }

    override fun loadUsers(): ObjectArrayList {
        val result = buildContactList()
        val apiContacts = AddressBookContact.loadContacts(
            SeldezoBaseApplication.getInstance().getClient(), ButtonList(), null)
        (result as ButtonList).addAll(apiContacts)
        return result
    }

    override fun loadRecentUsers(): ObjectArrayList {
        val result = buildContactList()
        val addressBookContacts = ContactsAddressBook().getEntries()
        (result as ButtonList).addAll(addressBookContacts)
        return result
    }

    override fun invite(
        context: Activity,
        contact: AddressBookContact,
        updateListener: AddressBookContactPicker.UpdateListener
    ) {
        val client = AppGlobals.getClient()
        var failed = false
        // Unless anyone may be invited, the contact's first entry name must be removed from the
        // client's contacts. A null result, or no client, stops the invite.
        if (!AppGlobals.getConfig().inviteAnyone().value) {
            val name = contact.firstEntryName
            val contacts = client?.contacts
            failed = (contacts?.removeContact(name) == null)
        }
        if (failed) return

        val selected = ButtonList(contact)
        val recipients = ButtonList()
        val emails = ButtonList()
        val phones = ButtonList()
        AddressBookContact.splitNames(selected, null, recipients, emails, phones)
        // Roster recipients take precedence: the contact is flagged, its invite state is reset,
        // and the email and phone branch is skipped.
        if (recipients.isNotEmpty()) {
            with(AppGlobals.getClient()) {
                // The channel refresh waits for runWhenReady and is skipped when no client exists.
                if (this != null) runWhenReady { refreshChannelMembers(contactsSource, recipients) }
            }
            contact.isFlagged = true
            resetInviteState(contact, updateListener)
            return
        }

        if (emails.isNotEmpty() || phones.isNotEmpty()) {
            val type = InviteType.CHANNEL
            val channel = contactsSource?.getRecord()
            // Email and phone entries get a channel invitation that names contactsSource as the
            // only channel.
            val callback = createInviteCallback(context, contact, updateListener, type, channel)
            val channels = ButtonList()
            channels.add(contactsSource)
            callback.sendInvitations(AppGlobals.getClient()?.ownUsername, phones, emails, channels, true)
        }
    }
}
