/*
 * Address book picker tab: it loads the contact list through the client and loads more entries
 * from the device address book. Choosing a contact either imports it or sends it an invitation.
 * When hasEntries is true, the contact is imported, flagged and has its invite state reset.
 * Otherwise its addresses are split into phone and email lists, and invitations are sent through a
 * callback built with the current channel.
 */
package com.seldezo.ui

import android.app.Activity
import app.ptt.addressbook.Contact as AddressBookContact
import app.invite.InviteLinks.InviteType
import app.session.ObjectArrayList
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ButtonList
import com.seldezo.platform.addressbook.ContactsAddressBook

class ContactListTab(workOffline : Boolean) : AddressBookContactPicker() {
    override fun loadUsers(): ObjectArrayList {
        val l = ButtonList()
        return AddressBookContact.loadContacts(SeldezoBaseApplication.getInstance().getClient(), l, null)
    }

    override fun loadRecentUsers(): ObjectArrayList {
        val additionalContactsLoader = ContactsAddressBook()
        return additionalContactsLoader.getEntries()
    }

    override fun invite(context: Activity, contact: AddressBookContact, updateListener: UpdateListener) {
        if (contact.hasEntries()) {
            val client = AppGlobals.client
            if (client != null) {
                val l: ObjectArrayList = ButtonList(contact)
                // The import is deferred until the client is ready; without a client, the contact
                // is still flagged and its invite state reset.
                client.runWhenReady { client.importContacts(l) }
            }
            contact.setFlagged(true)
            resetInviteState(contact, updateListener)
            return
        }
        val type = InviteType.USER
        var client = AppGlobals.client
        val callback = createInviteCallback(
            context, contact, updateListener, type,
            client?.account?.currentChannel
        )
        val phones = ButtonList()
        val emails = ButtonList()
        // Fills the emails and phones lists from this one contact; the two null arguments are
        // passed as they stand.
        AddressBookContact.splitNames(ButtonList(contact), null, null, emails, phones)
        client = AppGlobals.client
        // The local username is read from a fresh client lookup and is null when no client exists.
        callback.sendInvitations(
            client?.ownUsername,
            phones,
            emails,
            null,
            true
        )
    }
}
