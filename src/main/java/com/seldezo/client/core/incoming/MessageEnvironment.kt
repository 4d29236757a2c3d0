/*
 * Defines what message handlers need from their host: storage, history, analytics, filtering,
 * connection and app state, UI callbacks, outgoing sends and status updates, restrictions and
 * commands. MessageHandler.accept checks isFiltered before a handler runs and tells pluginHost
 * after the handler succeeds.
 */
package com.seldezo.client.core.incoming

import app.roster.Contact
import contact.Contact as ContactInfo
import app.chat.item.HistoryStore
import app.history.MessageDatabase
import app.history.MessageItem
import app.roster.ContactList
import chat.messages.Message
import chat.messages.restriction.OutgoingMessageRestrictionStatus
import chat.messages.restriction.RestrictionPolicy
import chat.messages.restriction.RestrictionSource
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactCache
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.session.SessionContext
import com.seldezo.core.ActionSink
import com.seldezo.core.ContentKind
import com.seldezo.plugins.PlugInTransmissionListener
import org.json.JSONObject

/**
 * Message environment.
 *
 * Provides services for the message handling engine.
 */
interface MessageEnvironment: SessionContext {
    /**
     * May be null; handlers then skip the duplicate check and use the current account id as the
     * history id.
     */
    val contactDatabase: MessageDatabase?

    val notifier: Analytics

    /**
     * Receives the chat item for each accepted alert and the author location for each new or newer
     * location.
     */
    val history: HistoryStore

    /**
     * AlertHandler calls update on it and drops the alert when that call returns false.
     */
    val filter: ContactCache

    val pluginHost: PlugInTransmissionListener

    val settings: ConfigStore

    /**
     * Its contact is compared with the sender in LocationHandler to decide how a location is
     * enqueued.
     */
    val preferences: ChannelRef

    val userInfo: ContactList

    val username: String?

    fun isFiltered(message: Message): Boolean

    val isPaused: Boolean

    fun refreshUi()

    val isForeground: Boolean

    val isConnected: Boolean

    /**
     * Optional; handlers only notify it when it is present.
     */
    val mediaSession: ActionSink?

    val unreadCount: Int

    fun clearMessages()

    val timestamp: Long

    fun postToMain(runnable: Runnable)

    fun playAlertTone()

    fun canReconnect(userAttempted: Boolean): Boolean

    fun getMessageRestriction(message: Message): RestrictionPolicy.RestrictionResult

    /**
     * Handlers pass 2 for alerts and 512 for locations as the type, with the message subject as
     * sid and the history id as hid.
     */
    fun sendItem(contact: ContactInfo?, item: MessageItem?, type: Int, sid: String?, hid: String?, retrying: Boolean)

    fun markPending(id: String?, status: String, retrying: Boolean, error: Boolean)

    fun markSent(id: String?, status: String, retrying: Boolean, error: Boolean)

    fun markRead(id: String?, status: String, retrying: Boolean, error: Boolean)

    fun markDelivered(id: String?, status: String, retrying: Boolean, error: Boolean)

    fun markFailed(id: String?, status: String, retrying: Boolean, error: Boolean)

    fun getUserPosition(username: String): Int

    fun updateStatus(type: Int, id: String?, status: String, retrying: Boolean, error: Boolean)

    val isAppActive: Boolean

    fun removeRestriction(restriction: RestrictionPolicy)

    fun addRestriction(restriction: RestrictionSource)

    fun processCommand(command: String, json: JSONObject): Boolean

    fun startChat(contact: Contact, forceOffline: Boolean, events: StateListener)

    fun hasContact(name: String): Boolean

    fun getRestrictions(): List<OutgoingMessageRestrictionStatus>

    fun notifyContact(contact: Contact, source: ContentKind)

    fun rejectCommand(command: String, reason: String): Boolean
}
