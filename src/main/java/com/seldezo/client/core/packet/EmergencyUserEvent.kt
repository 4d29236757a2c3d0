/*
 * An event built from a contact and emergency id, exposing only the channel user.
 */
package com.seldezo.client.core.packet

import app.events.Event
import app.roster.ChannelUser
import app.roster.Contact

class EmergencyUserEvent(contact: Contact, val channelUser: ChannelUser, emergencyId: String) : Event(155)
