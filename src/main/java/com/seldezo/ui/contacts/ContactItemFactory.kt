package com.seldezo.ui.contacts

import app.core.contact.ContactModel
import contact.Contact
import app.history.CallHistoryItem
import app.history.ContactItem
import app.history.ItemViewFactoryImpl
import app.history.MessageItem
import app.roster.ContactDisplayName
import app.roster.ContactList
import app.roster.HistoryItemName
import app.roster.User
import app.text2.Strings
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.NamedDisplay
import com.seldezo.core.Labeled

/**
 * Item view factory that can show plain usernames for flagged contacts.
 */
class ContactItemFactory(
    currentUsername: String,
    contactList: ContactList,
    languageManager: Strings,
    private val config: ConfigStore
) : ItemViewFactoryImpl(currentUsername, contactList, languageManager),
    HistoryContactResolver {

    /**
     * Builds a HistoryItemName label when the item has a subtitle or text, or is a ContactItem
     * with a round above 0. Its sender, or the label alone otherwise, is the detail label (which
     * may be null) for a ready item and the "contacts_you" string for an item that is not ready.
     */
    override fun resolveContactNames(
        item: MessageItem,
        contact: ContactModel?
    ): Labeled {
        val details = if (item.isReady) createDetailView(item, contact) else NamedDisplay(languageManager.getString("contacts_you"))
        if (!item.subtitle.isNullOrEmpty() || !item.getText()
                .isNullOrEmpty() || item is ContactItem && item.getRoundIndex() > 0
        ) {
            return HistoryItemName(
                item,
                details,
                ContactDisplayName(
                    contactList,
                    item.getText(),
                    currentUsername,
                    languageManager
                ),
                languageManager
            )
        }
        return details
    }

    /**
     * Returns the display name label for a given history item.
     *
     * @param item
     * The history item to resolve names for.
     * @return The label for this name.
     */
    override fun resolveNames(item: MessageItem): Labeled {
        return if (item is CallHistoryItem) {
            ContactDisplayName(
                contactList,
                item.getText(),
                currentUsername,
                languageManager,
                item.getUsername()
            )
        } else ContactDisplayName(
            contactList,
            item.getText(),
            currentUsername,
            languageManager
        )
    }

    /**
     * Creates a detail label for a history item.
     *
     * @param item
     * The item.
     * @param contact
     * A cached [Contact] for this item, which may be null.
     *
     * @return A display name for this contact, which may be null.
     */
    override fun createDetailView(item: MessageItem, contact: Contact?): Labeled {
        // When the setting is off, this override changes nothing and the base factory decides.
        if (config.getBooleanValue("showFlaggedUsernames")) {
            var flagged = false
            if (contact is User) {
                val u = contact
                flagged = u.isFlagged
            }
            // The roster lookup by file name runs only if the cached contact was not already
            // flagged and the item is online.
            if (!flagged && item.isOnline) {
                val from = item.file?.name
                val u = contactList.findUser(from)
                if (u is User && u.isFlagged) {
                    flagged = true
                }
            }

            // A flagged contact shows its raw name: the item username first, then the file name
            // when online, then the display name.
            if (flagged) {
                return when {
                    !item.username.isNullOrEmpty() ->
                        NamedDisplay(item.username)

                    item.isOnline -> NamedDisplay(item.file?.name)
                    else -> NamedDisplay(item.getDisplayName())
                }
            }
        }
        return super.createDetailView(item, contact)
    }
}
