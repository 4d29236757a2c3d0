/*
 * Contract supplying ad hoc conversation members as users, plus local username, online state and
 * current profile.
 */
package com.seldezo.ui

import app.roster.AdhocConversation
import app.roster.User
import app.contacts.avatar.ContactRecord

interface AdhocContactProvider {
    fun findContacts(adhoc: AdhocConversation): List<User>?
    fun getLocalName(): String?
    fun isOnline(): Boolean
    fun getProfile(): ContactRecord?
}
