/*
 * Handles an incoming alert: it checks the sender and the required fields, passes the message
 * through the environment's filter cache, logs an analytics event, stores the alert once in the
 * contact database and adds a chat item to the history. When the database is present it also
 * serves as the duplicate check, keyed on contact name and subject, and its item id becomes the
 * history id; without it the current account id is used. An alert with a subject from a type-0
 * contact is then sent, or queued for retry when offline, and finally dispatched to the session
 * host. Returning false stops MessageHandler.accept from notifying plugins.
 */
package com.seldezo.client.core.incoming

import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.MaskedValue
import app.chat.item.ChatItem
import app.history.ContactItem
import app.history.HistoryManager
import app.history.MessageItem
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.Contact
import app.roster.User
import chat.messages.MessageWithText
import app.device.Clock
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.analytics.MessageEvent
import com.seldezo.platform.App as SeldezoApp

class AlertHandler(environment: MessageEnvironment?): MessageHandler<MessageDetails>(environment) {
    public override fun handle(message: MessageDetails, environment: MessageEnvironment): Boolean {
        val contact = message.contact
        // A null contact yields type 0 here, but it is still rejected by the Contact check below.
        val type = contact?.type ?: 0

        // Alerts of type 0 are always accepted; any other alert
        // needs an id, a level and an author
        if (contact !is Contact ||
                !(type == 0 ||
                message.id > 0L &&
                message.level > 0 &&
                message.authorInfo != null)) {
            return false
        }
        // The filter cache gets its say before anything is logged or stored; a false result drops
        // the alert.
        if (!environment.filter.update(message, true, false)) {
            return false
        }
        SeldezoApp.getCoreSettings().log("Incoming alert from $contact")
        val database = environment.contactDatabase
        val notifier = environment.notifier
        val hits = mapOf(2 to "message_received",
                         4 to "app_message_received")
        val event = InternalEvent(MaskedValue(hits))
        event.setCategory(4)
        event["type"] = "alert"
        event["from"] = AnalyticsUtils.contactTypeName(contact)
        // The title is reported only as its length wrapped in a MaskedValue, e.g. 12 for a
        // 12-character title.
        event["text_value"] = MaskedValue(2, message.title?.length ?: 0)
        notifier.logEvent(event)
        var entry: MessageItem? = null

        // Alerts that are already stored are skipped
        val historyId: String?
        if (database != null) {
            // Only User and ChannelWithSettings contacts are looked up, so alerts from any other
            // contact kind are never treated as duplicates.
            val currentEntry = if (contact is User) {
                database.findUserAlert(contact.name, message.subject, true)
            } else if (contact is ChannelWithSettings) {
                database.findChannelAlert(contact.name, message.subject, true)
            } else null
            if (currentEntry != null) {
                return false
            }
            entry = ContactItem(true, message)
            database.saveItem(entry)
            // Falls back to the database's own id when the saved item has none.
            historyId = entry.id ?: database.getId()
        }
        else {
            historyId = HistoryManager.currentAccountId()
        }

        val uiItem = ChatItem(2, contact.id, message.messageId, true, message.title,
                type, contact.name, message.recipient ?: "", historyId)
        // The author must be a ChannelUser or null; any other type makes this cast throw.
        uiItem.setAuthor(message.authorInfo as ChannelUser?)
        uiItem.setServersAndSessionId(null, message.subject)
        uiItem.deleteTime = Clock.getBaseTime()
        uiItem.recipientCount = message.count
        uiItem.target = contact
        uiItem.level = message.level
        environment.history.saveItem(uiItem)

        if (!message.subject.isNullOrEmpty() && type == 0) {
            if (environment.isOnline) {
                environment.sendItem(contact, entry, 2, message.subject, historyId, false)
            }
            else {
                environment.history.incrementRetry(contact, historyId, false)
                if (entry != null) database?.updateRetry(entry, false)
            }
        }
        if (environment.isUnrestricted && !contact.hasVoice()) {
            environment.mediaSession?.notifyAlertEvent(contact, message.authorInfo as ChannelUser?, message.title)
        }
        environment.sessionHost.dispatch(MessageWithText(message, historyId, 51))
        return true
    }
}
