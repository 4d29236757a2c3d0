/*
 * Wraps another MessageEnvironment and forwards almost every property and call to it unchanged, so
 * callers see the delegate's session, history, settings, contacts and connection state. Two
 * members differ: notifier hands out a no-op analytics object instead of the delegate's, and
 * isFiltered reports every message as unfiltered. The wrapper keeps no state of its own, so each
 * getter reads the delegate's current value when it is called, and any call order the delegate
 * requires still applies.
 */
package com.seldezo.client.core.news

import app.chat.item.HistoryStore
import app.history.MessageDatabase
import app.history.MessageItem
import app.roster.Contact
import app.roster.ContactList
import chat.messages.Message
import chat.messages.restriction.OutgoingMessageRestrictionStatus
import chat.messages.restriction.RestrictionPolicy
import chat.messages.restriction.RestrictionSource
import contact.Contact as ContactInfo
import app.device.TaskExecutor
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactCache
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.client.core.incoming.StateListener
import com.seldezo.client.core.session.TransmitterFactory
import com.seldezo.core.ActionSink
import com.seldezo.core.ContentKind
import com.seldezo.core.EventHub
import com.seldezo.plugins.PlugInTransmissionListener
import org.json.JSONObject

/**
 * The private delegate is fixed at construction; pointing at a different environment means
 * building a new wrapper.
 */
class DelegatingInternalEnvironment(private val delegate: MessageEnvironment) : MessageEnvironment {
    /**
     * A new NoOpAnalytics is built on every read, so events logged through this environment never
     * reach the delegate's notifier, and two reads never return the same instance.
     */
    override val notifier: Analytics
        get() = Analytics.NoOpAnalytics()

    override val sessionHost: EventHub
        get() = delegate.sessionHost

    override val mediaSession: ActionSink?
        get() = delegate.mediaSession

    override val transmitterFactory: TransmitterFactory?
        get() = delegate.transmitterFactory

    /**
     * Scheduling goes straight to the delegate, so which thread runs the runnable, and when, is
     * decided there.
     */
    override fun postToMain(runnable: Runnable) {
        delegate.postToMain(runnable)
    }

    /**
     * Chat start, including whether the alert tone plays and which listener receives state
     * changes, is handled entirely by the delegate.
     */
    override fun startChat(
        contact: Contact,
        playAlertTone: Boolean,
        events: StateListener
    ) {
        delegate.startChat(contact, playAlertTone, events)
    }

    /**
     * This method and the other mark and status methods below pass every argument through
     * untouched, including a null id.
     */
    override fun markRead(id: String?, status: String, flag: Boolean, saveDraft: Boolean) {
        delegate.markRead(id, status, flag, saveDraft)
    }

    override fun sendItem(
        contact: ContactInfo?,
        item: MessageItem?,
        code: Int,
        text: String?,
        info: String?,
        flag: Boolean
    ) {
        delegate.sendItem(contact, item, code, text, info, flag)
    }

    override fun markPending(id: String?, status: String, flag: Boolean, pending: Boolean) {
        delegate.markPending(id, status, flag, pending)
    }

    override fun markSent(id: String?, status: String, flag: Boolean, sent: Boolean) {
        delegate.markSent(id, status, flag, sent)
    }

    override fun markFailed(id: String?, status: String, flag: Boolean, success: Boolean) {
        delegate.markFailed(id, status, flag, success)
    }

    override fun updateStatus(code: Int, id: String?, status: String, flag: Boolean, notify: Boolean) {
        delegate.updateStatus(code, id, status, flag, notify)
    }

    override fun markDelivered(id: String?, status: String, flag: Boolean, delivered: Boolean) {
        delegate.markDelivered(id, status, flag, delivered)
    }

    /**
     * The delegate's Boolean result is returned as is, so whether a command counts as handled is
     * decided there.
     */
    override fun processCommand(command: String, payload: JSONObject): Boolean {
        return delegate.processCommand(command, payload)
    }

    override fun rejectCommand(command: String, value: String): Boolean {
        return delegate.rejectCommand(command, value)
    }

    override fun canReconnect(canReconnect: Boolean): Boolean {
        return delegate.canReconnect(canReconnect)
    }

    /**
     * These and the connection and activity flags that follow are re-read from the delegate on
     * each access and never cached.
     */
    override val unreadCount: Int
        get() = delegate.unreadCount

    override val isUnrestricted: Boolean
        get() = delegate.isUnrestricted

    override val isSignedIn: Boolean
        get() = delegate.isSignedIn

    override val isOnline: Boolean
        get() = delegate.isOnline

    override val isConnected: Boolean
        get() = delegate.isConnected

    override val isConnectedToServer: Boolean
        get() = delegate.isConnectedToServer

    override val isActive: Boolean
        get() = delegate.isActive

    override fun hasContact(name: String): Boolean {
        return delegate.hasContact(name)
    }

    override val timestamp: Long
        get() = delegate.timestamp

    override val isPaused: Boolean
        get() = delegate.isPaused

    override val isAppActive: Boolean
        get() = delegate.isAppActive

    override val isMuted: Boolean
        get() = delegate.isMuted

    override fun getUserPosition(username: String): Int {
        return delegate.getUserPosition(username)
    }

    override fun playAlertTone() {
        delegate.playAlertTone()
    }

    override val history: HistoryStore
        get() = delegate.history

    /**
     * Every message is reported as unfiltered whatever the delegate would say; the message itself
     * is not inspected.
     */
    override fun isFiltered(message: Message): Boolean {
        return false
    }

    override fun notifyContact(contact: Contact, source: ContentKind) {
        delegate.notifyContact(contact, source)
    }

    /**
     * Restriction results still come from the delegate, unlike filtering, which this class
     * overrides.
     */
    override fun getMessageRestriction(message: Message): RestrictionPolicy.RestrictionResult {
        return delegate.getMessageRestriction(message)
    }

    override fun clearMessages() {
        delegate.clearMessages()
    }

    override fun addRestriction(restriction: RestrictionSource) {
        delegate.addRestriction(restriction)
    }

    override fun removeRestriction(restriction: RestrictionPolicy) {
        delegate.removeRestriction(restriction)
    }

    /**
     * The list returned is the delegate's own result; this class makes no copy.
     */
    override fun getRestrictions(): List<OutgoingMessageRestrictionStatus> =
        delegate.getRestrictions()

    /**
     * May be null whenever the delegate's value is null, so callers must handle that.
     */
    override val contactDatabase: MessageDatabase?
        get() = delegate.contactDatabase

    override val settings: ConfigStore
        get() = delegate.settings

    override val pluginHost: PlugInTransmissionListener
        get() = delegate.pluginHost

    /**
     * username and userName are separate members, each forwarded to its own counterpart on the
     * delegate.
     */
    override val username: String?
        get() = delegate.username

    override val userName: String?
        get() = delegate.userName

    override val filter: ContactCache
        get() = delegate.filter

    override val userInfo: ContactList
        get() = delegate.userInfo

    override val preferences: ChannelRef
        get() = delegate.preferences

    override val commandQueueRunner: TaskExecutor
        get() = delegate.commandQueueRunner

    override val isQueueIdle: Boolean
        get() = delegate.isQueueIdle

    override val isForeground: Boolean
        get() = delegate.isForeground

    override fun refreshUi() {
        delegate.refreshUi()
    }

    override val isBusy: Boolean
        get() = delegate.isBusy
}
