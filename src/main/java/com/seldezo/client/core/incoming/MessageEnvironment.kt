package com.seldezo.client.core.incoming

import app.roster.Contact
import app.chat.item.HistoryStore
import app.history.MessageDatabase
import app.history.MessageItem
import app.roster.ContactList
import app.base.data.roster.RosterContact
import chat.messages.Message2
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
     * When this is null, handlers skip duplicate checks and use the current account id as the
     * history id.
     */
    fun getContactDatabase(): MessageDatabase?

    fun getNotifier(): Analytics

    fun getHistory(): HistoryStore

    /**
     * AlertHandler drops an alert when update on this cache returns false.
     */
    fun getFilter(): ContactCache

    fun getPluginHost(): PlugInTransmissionListener

    fun getSettings(): ConfigStore

    fun getPreferences(): ChannelRef

    fun getUserInfo(): ContactList

    fun getUsername(): String

    /**
     * MessageHandler rejects a message for which this returns true before handle runs.
     */
    fun isFiltered(message: Message2): Boolean

    fun isPaused(): Boolean

    fun refreshUi()

    fun isReady(): Boolean

    fun isConnected(): Boolean

    /**
     * May be null, in which case handlers skip the alert and location notifications.
     */
    fun getMediaSession(): ActionSink?

    fun getUnreadCount(): Int

    fun clearMessages()

    fun getTimestamp(): Long

    fun postToMain(runnable: Runnable)

    fun playAlertTone()

    fun canReconnect(userAttempted: Boolean): Boolean

    fun getMessageRestriction(message: Message2): RestrictionSource.RestrictionResult

    /**
     * Handlers pass type 2 for alerts and 512 for locations, with the message subject as sid. item
     * is null when there is no contact database.
     */
    fun sendItem(contact: Contact, item: MessageItem?, type: Int, sid: String?, hid: String?, retrying: Boolean)

    fun markPending(id: String, status: String?, retrying: Boolean, error: Boolean)

    fun markSent(id: String, status: String?, retrying: Boolean, error: Boolean)

    fun markRead(id: String, status: String?, retrying: Boolean, error: Boolean)

    fun markDelivered(id: String, status: String?, retrying: Boolean, error: Boolean)

    fun markFailed(id: String, status: String?, retrying: Boolean, error: Boolean)

    fun getUserPosition(username: String): Int

    fun updateStatus(type: Int, id: String?, status: String?, retrying: Boolean, error: Boolean)

    fun isAppActive(): Boolean

    fun removeRestriction(restriction: RestrictionPolicy)

    fun addRestriction(restriction: RestrictionSource)

    fun processCommand(command: String, json: JSONObject): Boolean

    fun startChat(contact: RosterContact, forceOffline: Boolean, events: StateListener?)

    fun hasContact(name: String): Boolean

    fun getRestrictions(): List<OutgoingMessageRestrictionStatus>

    fun notifyContact(contact: Contact, source: ContentKind)

    fun rejectCommand(command: String, reason: String): Boolean
}
