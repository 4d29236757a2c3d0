/*
 * Picks which Labeled view names a history entry, based on the contact's type and on the item's
 * online and ready flags. For single users, createItemView delegates to createDetailView, so both
 * paths share its rules.
 */
package app.history

import com.seldezo.client.core.NamedDisplay
import app.roster.AdhocConversation
import app.roster.AdhocChannelName
import app.roster.ContactDisplayName
import app.roster.ContactNameDisplay
import app.roster.ContactList
import app.roster.User
import app.text2.Strings
import contact.Contact
import com.seldezo.core.Labeled

open class ItemViewFactoryImpl
    (
    protected val currentUsername: String,
    protected val contactList: ContactList,
    protected val languageManager: Strings
) : ItemViewFactory {

    override
    fun createItemView(item: MessageItem, contact: Contact?): Labeled {
        return when (contact) {
            is User -> createDetailView(item, contact)
            is AdhocConversation -> AdhocChannelName(contact, currentUsername, contactList, languageManager)
            else -> NamedDisplay(contact?.displayName)
        }
    }

    override
    fun createDetailView(item: MessageItem, contact: Contact?): Labeled {
        // An online item that is ready is named from its source user, and any other online item is
        // shown as the local user. In CallHistoryItem and SessionHistoryItem, isReady returns the
        // outgoing flag.
        return if (item.isOnline) {
            if (item.isReady) {
                ContactNameDisplay(item.getFile(), currentUsername, contactList, languageManager)
            } else {
                NamedDisplay(languageManager.getString("contacts_you"))
            }
        } else if (contact == null) {
            ContactDisplayName(contactList, item.displayName, currentUsername, languageManager)
        } else {
            ContactDisplayName(contact, currentUsername, languageManager)
        }
    }
}
