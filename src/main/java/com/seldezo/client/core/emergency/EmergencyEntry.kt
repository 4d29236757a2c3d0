/*
 * Holds one known emergency for a contact and channel user. compareTo orders entries by
 * emergencyId alone, while equals and hashCode compare all five fields, label and timestamp
 * included. matchesEmergency sits between the two: it ignores label and timestamp and compares
 * contacts through isSameContact. The list helpers use matchesEmergency to find entries and
 * compareTo to insert them.
 */
package com.seldezo.client.core.emergency

import app.roster.ChannelUser
import app.roster.Contact

class EmergencyEntry(
    val contact: Contact,
    val channelUser: ChannelUser,
    val emergencyId: String,
    var label: String?,
    var timestamp: Long?
) : Comparable<EmergencyEntry> {

    /**
     * Two entries with the same id compare as 0 even when equals returns false for them.
     */
    override fun compareTo(other: EmergencyEntry): Int {
        return emergencyId.compareTo(other.emergencyId)
    }

    /**
     * Uses isSameContact rather than equals for the contact, so an updated label or timestamp
     * still matches.
     */
    fun matchesEmergency(otherEmergency: EmergencyEntry): Boolean {
        return contact.isSameContact(otherEmergency.contact) &&
                channelUser == otherEmergency.channelUser &&
                emergencyId == otherEmergency.emergencyId
    }

    override fun toString(): String {
        return "$contact : $channelUser $emergencyId"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EmergencyEntry) {
            return false
        }
        if (contact != other.contact) {
            return false
        }
        if (channelUser != other.channelUser) {
            return false
        }
        if (emergencyId != other.emergencyId) {
            return false
        }
        if (label != other.label) {
            return false
        }
        if (timestamp != other.timestamp) {
            return false
        }
        return true
    }

    /**
     * Covers the same fields as equals, so reassigning label or timestamp changes the hash.
     */
    override fun hashCode(): Int {
        var result = contact.hashCode()
        result = 31 * result + channelUser.hashCode()
        result = 31 * result + emergencyId.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        return result
    }
}

/** The entry in the list that matchesEmergency the given one, or null. */
internal fun List<EmergencyEntry>.findMatchingItem(item: EmergencyEntry): EmergencyEntry? {
    return firstOrNull { it.matchesEmergency(item) }
}

/** Inserts the entry where it keeps the list sorted by emergencyId. */
internal fun MutableList<EmergencyEntry>.addItem(item: EmergencyEntry) {
    val index = binarySearch(item)
    // The list must already be sorted by emergencyId. binarySearch returns -(insertion point) - 1
    // when no equal id exists, so -3 means insert at 2. An equal id is inserted at the found
    // index, ahead of that entry.
    add(if (index < 0) -index - 1 else index, item)
}
