package app.roster

import app.text2.Strings
import com.seldezo.core.Labeled
import contact.Contact

/**
 * Wraps a Contact into an object that shows its display name. Derives it from the currently
 * available contact objects or from a contact name, if none available. Provides a fallback
 * contact name, if none available.
 */
class ContactDisplayName(
    private val contacts: ContactList?,
    private val username: String?,
    private val currentUsername: String,
    private val languageManager: Strings?,
    private val fallbackName: String? = null
) : Labeled {
    private var contact: Contact? = null

    /**
     * The stored contact makes getDisplayName() return its display name directly.
     */
    constructor(contact: Contact, currentUsername: String, languageManager: Strings?) : this(
        null,
        contact.name,
        currentUsername,
        languageManager
    ) {
        this.contact = contact
    }

    /**
     * Returns null only when neither a contact nor a username is set.
     */
    override fun getDisplayName(): CharSequence? {
        if (contact != null || !username.isNullOrEmpty()) {
            // The current user shows as the localized "you" text, checked before any contact
            // lookup.
            if (app.roster.Contact.namesEqual(username, currentUsername)) return languageManager?.getString("contacts_you")
            contact?.let { return it.displayName }
            var name = contacts?.removeContact(username!!)?.displayName
            // Falls back to fallbackName, then to the raw username.
            if (name == null) {
                name = fallbackName
                if (name == null) name = username
            }
            return name
        }
        return null
    }
}
