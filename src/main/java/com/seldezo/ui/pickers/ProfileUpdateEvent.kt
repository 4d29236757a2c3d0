package com.seldezo.ui.pickers

import app.cache.ContactBase
import app.contacts.avatar.ContactRecord
import app.events.Event
import app.roster.Contact

/**
 * Event carrying a contact together with its profile data.
 *
 * @param contact
 * The contact.
 * @param profile
 * The profile, which may be null.
 * @param user
 * The profile contact data, which may be null.
 */
class ProfileUpdateEvent(
    val contact: Contact, val profile: ContactRecord?, val user: ContactBase?
) : Event(164)
