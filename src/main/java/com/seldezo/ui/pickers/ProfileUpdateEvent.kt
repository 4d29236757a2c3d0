package com.seldezo.ui.pickers

import app.cache.ContactBase
import app.contacts.avatar.ContactRecord
import app.events.Event
import app.roster.RosterContact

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
    val contact: RosterContact, val profile: ContactRecord?, val user: ContactBase?
) : Event(164)
