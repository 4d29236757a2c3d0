/*
 * An event built from a contact and channel user, exposing only the emergency id.
 */
package com.seldezo.client.core.packet

import app.events.Event
import app.roster.ChannelUser
import app.roster.Contact

class EmergencyIdEvent(contact: Contact, channelUser: ChannelUser, val emergencyId: String) : Event(154)
