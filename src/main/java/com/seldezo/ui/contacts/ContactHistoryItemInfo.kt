/*
 * Backs one history list row with its message item and contact, and decides whether the row counts
 * as recent. That decision combines the server history setting, the item kind, and the contact's
 * flag and last-seen time.
 */
package com.seldezo.ui.contacts

import app.history.MessageItem
import app.roster.Contact
import app.roster.ContactList
import app.roster.User
import app.history.ContactItem
import com.seldezo.client.core.ConfigStore

/**
 * Provides data for a history list item and its contact.
 */
class ContactHistoryItemInfo constructor(
    override val historyItem: MessageItem,
    override val contact: Contact,
    override val displayNames: HistoryContactResolver,
    private val config: ConfigStore,
    private val contactList: ContactList) : HistoryItemInfo {

    override val isRecent: Boolean
        get() {
            // With server history turned off, no item counts as recent, whatever its contact.
            if (!config.getServerHistory().value) {
                return false
            }

            // Some items refer to a contact looked up by name instead of [contact].
            val item = historyItem
            val isContactItem = item is ContactItem
            val tempContact = if (!isContactItem) null else {
                if (item.isOnline) contactList.removeContact(item.file?.name ?: "") else contact
            }
            // Only ContactItems can be recent. Any other item gets a null candidate and yields
            // false.
            return isContactItem && isRecentContact(tempContact)
        }

    /**
     * The target must be a flagged User whose lastSeenTime exceeds the item timestamp divided by
     * 1000. For example, a timestamp of 5000000 needs a lastSeenTime above 5000.
     */
    private fun isRecentContact(target: Contact?): Boolean {
        return target is User && target.isFlagged &&
                target.lastSeenTime > historyItem.timestamp / 1000
    }
}
