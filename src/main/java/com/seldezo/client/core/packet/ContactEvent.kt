/*
 * An event carrying an optional contact, text and contact type, plus one flag.
 */
package com.seldezo.client.core.packet

import contact.ContactItem
import app.contact.ContactType
import app.events.Event

class ContactEvent(val contact: ContactItem?, val text: String?, val type: ContactType?, val flag: Boolean) : Event(153)
