package com.seldezo.client.core

import org.json.JSONArray
import app.roster.ContactList
import app.session.ObjectArrayList
import com.seldezo.client.core.emergency.EmergencyManager
import org.json.JSONObject

/**
 * Basic services for the client session.
 */
interface ClientSession : ServerSettings {
    /**
     * The account's stored values by key.
     */
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getArray(key: String): JSONArray?
    fun putArray(key: String, value: JSONArray?)
    fun remove(key: String)
    fun toJson(): JSONObject

    /**
     * The device is shutting down: changes not yet saved are written now.
     */
    fun onPowerOff()

    /**
     * Gets account name.
     */
    val account: String?

    /**
     * Gets flag indicating if client is signed in.
     */
    val isLoggedIn: Boolean

    /**
     * Gets flag indicating if connecting to the server is in progress.
     */
    val isConnecting: Boolean

    /**
     * Gets contact list.
     */
    fun getContacts(): ObjectArrayList

    /**
     * True when the server's features (bit 8) include kicking the account's other sessions on
     * subscribe, so the client runs no kick of its own first.
     */
    val isActive: Boolean

    /**
     * Resets the session.
     */
    fun reset()

    /**
     * Selects contact with the specified name.
     */
    fun selectContact(name: String?)

    /**
     * Gets flag indicating if client is subscribed to the specified channel.
     */
    fun isChannelSubscribed(name: String?): Boolean

    /**
     * Connects to server by default.
     */
    fun connectTo(cl: ContactList, connectByDefault: Boolean, emergency: EmergencyManager)

    /**
     * Updates contact.
     */
    fun updateContact(name: String?, type: Int, images: Int, features: Long, disabledFeatures: Long)

    /**
     * Returns true if a conversation with the given name exists.
     */
    fun hasContact(name: String?): Boolean

    /**
     * Adds contact to the list.
     */
    fun addContact(cl: ContactList)

    /**
     * Removes contact from the list.
     */
    fun removeContact(cl: ContactList)

    /**
     * Refreshes contacts.
     */
    fun refreshContacts()

    /**
     * Sets subscribers of the conversation with the specified id.
     */
    fun setSubscribers(id: String?, subscribers: ObjectArrayList?)

    /**
     * Updates current contact.
     */
    fun onUpdate()

    /**
     * Sets channel status.
     */
    fun setChannelConnected(channel: String?, connected: Boolean)

    /**
     * Returns true if the list of contacts is ready.
     */
    fun isReady(): Boolean

    /**
     * Sets gateway features.
     */
    fun setFeatures(features: Long)

    /**
     * Finds members of a group.
     */
    fun getMembers(id: String?): List<String>?

    /**
     * Checks if notifications for a contact are enabled.
     */
    fun shouldNotifyMessage(contactName: String?, contactChannel: Boolean, messageTs: Long, messageType: Int): Boolean

    /**
     * Entirely changes contact type.
     */
    fun setContactType(name: String, type: Int)

    /**
     * Stores the subscribe reply's packet limit ("mps").
     */
    fun setUsersCount(size: Int)

    /**
     * The largest message the server accepts, in bytes (never below 262144); image senders stay
     * 15 KiB below it.
     */
    val usersCount: Int

    /**
     * Gets client state.
     */
    val state: JSONObject?

    /**
     * Checks if a specific option flag is set.
     */
    fun hasFeatures(enabled: Long, disabled: Long): Boolean

    /**
     * Adds contact to favorites.
     */
    fun addFavorite(cl: ContactList)

    /**
     * Applies the provided event.
     */
    fun applyEvent(event: JSONObject?)

    /**
     * Removes user from conversation by name.
     */
    fun removeUser(id: String?)

    /**
     * Removes adhoc conversation.
     */
    fun removeAdhoc(id: String?)

    /**
     * Changes contact mute state.
     */
    fun setContactMuted(name: String?, type: Int, mute: Boolean)

    /**
     * Notifies channel conversation about a new message.
     */
    fun addMessage(contactName: String?, contactChannel: Boolean, messageTs: Long, messageType: Int)

    /**
     * Consumes search query.
     *
     * @param search The query.
     */
    fun search(search: String?)

    /**
     * Gets stored gain for a contact.
     */
    fun getGain(name: String?, defaultGain: Int): Int

    /**
     * Sets gain for a contact.
     */
    fun setGain(name: String?, gain: Int)
}
