/*
 * Labels a channel user. The current user gets the localized "you" text. Any other user gets the
 * display name that the contact list returns for the name, or else the user's own display name.
 */
package app.roster

import app.text2.Strings
import com.seldezo.core.Labeled
import contact.ChannelUser

/**
 * Wraps a ChannelUser into an object that shows its display name.
 */
class ContactNameDisplay(
    private val contact: ChannelUser?,
    private val currentUsername: String,
    private val contacts: ContactList?,
    private val languageManager: Strings?
) : Labeled {

    override fun getDisplayName(): CharSequence? {
        val contactName = contact?.name
        if (!contactName.isNullOrEmpty()) {
            if (Contact.namesEqual(contactName, currentUsername)) return languageManager?.getString("contacts_you")
            val name = contacts?.removeContact(contactName)?.displayName
            return if (name == null) contact?.displayName else name
        }

        // A null user or an empty name gives no label.
        return null
    }
}
