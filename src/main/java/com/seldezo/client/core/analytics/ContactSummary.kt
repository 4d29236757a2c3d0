package com.seldezo.client.core.analytics

import com.seldezo.client.core.analytics.MaskedValue
import app.roster.ContactList
import app.roster.User

/**
 * A summary of contact-list size, for analytics.
 *
 * Counts the saved users in the contact list that are not hidden.
 */
class ContactSummary(private val contactList: ContactList) : PropertyProvider {

    /**
     * Only users that are both saved and not hidden are counted; channels and other contact kinds
     * in the copy are skipped.
     */
    override fun getProperties(): Map<String, Any?> {
            val count = contactList.snapshot().asSequence()
                .filterIsInstance<User>()
                .filter { !it.isTemporary }
                .filter { !it.isHidden }
                .count()
            return mapOf("contacts" to MaskedValue(2, count.toString()))
        }
}
