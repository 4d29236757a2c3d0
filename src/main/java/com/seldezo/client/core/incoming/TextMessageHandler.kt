/*
 * Processes an incoming text chat message and returns true only once every step has run, or false
 * as soon as a check rejects it. A message is dropped without being stored if its contact is
 * missing, it is a non-zero type without an id or author, the environment filter refuses it, or
 * the contact database already holds its subject. Otherwise it logs an analytics event, stores the
 * message and assigns it an id, forwards or queues it for retry, updates queue, alert and media
 * state, and posts it to the session host. The id chosen during storage is shared by the history
 * entry, the retry and send calls, and the posted message.
 */
package com.seldezo.client.core.incoming

import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.analytics.MessageEvent
import com.seldezo.client.core.logVerbose
import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.MaskedValue
import chat.messages.ChatHistoryItem
import chat.messages.Message
import chat.messages.MessageWithText
import app.chat.item.ChatItem
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.Contact
import app.roster.User
import app.history.AudioMessage
import app.history.HistoryManager
import app.history.MessageItem
import app.device.Clock
import app.session.BooleanHolder

class TextMessageHandler(environment: MessageEnvironment) : MessageHandler<Message>(environment) {
    override fun handle(
        item: Message,
        environment: MessageEnvironment
    ): Boolean {
        // Throws ClassCastException for any other Message type, so only ChatHistoryItem instances
        // may reach this handler.
        item as ChatHistoryItem

        // A message without a contact, or whose contact has a null type, is rejected here; the
        // type is kept in isSlack and decides later which rules apply.
        val isSlack = item.contact?.type ?: return false
        val contact = item.contact as? Contact
        if (contact == null) {
            return false
        }
        // A non-null authorInfo that is not a ChannelUser makes this cast throw.
        val incomingUser = item.authorInfo as ChannelUser?
        // Messages of type 0 are always accepted, others need an id and an author
        if (isSlack != 0 && (item.id <= 0 || item.authorInfo == null)) {
            return false
        }
        // When the filter returns false, nothing has been logged or stored yet.
        if (!environment.filter.update(item, true, false)) {
            return false
        }

        logVerbose("Incoming text message from $contact")

        val contactDatabase = environment.contactDatabase
        val notifier = environment.notifier
        val text = item.text
        // Only the length of the text goes into the event, masked, so a null text records 0.
        val event = InternalEvent(MaskedValue(mapOf(2 to "message_received", 4 to "app_message_received")))
        event.addFlags(4)
        event.putProperty("type", "text")
        event.putProperty("from", AnalyticsUtils.contactTypeName(contact))
        event.putProperty("admin", AnalyticsUtils.adminFlag(contact.displayName))
        event.putProperty("text_value", MaskedValue(2, text?.length ?: 0))
        notifier.logEvent(event)

        // Store the message in the history, skipping messages that are already there
        var messageId: String?
        val handledIncomingMessage: MessageItem?
        if (contactDatabase != null) {
            // Only User and ChannelWithSettings contacts are checked for an existing server id. Other Contact
            // kinds are always added.
            if (contact is User && contactDatabase.findUserText(contact.name, item.subject, true) != null
                || contact is ChannelWithSettings && contactDatabase.findChannelText(contact.name, item.subject, true) != null
            ) {
                return false
            }

            // The stored item's id is preferred, and the database supplies an id only when the
            // item has none.
            handledIncomingMessage = AudioMessage(true, item)
            contactDatabase.saveItem(handledIncomingMessage)

            messageId = handledIncomingMessage.id
            if (messageId == null) {
                messageId = contactDatabase.getId()
            }
        } else {
            // Without a contact database the stored item stays null, so the database retry update
            // and the queueing step below are both skipped.
            messageId = HistoryManager.generateId()
            handledIncomingMessage = null
        }

        val messageDate = item.createdAt
        // A null recipient is stored as an empty string, and messageId links this history entry to
        // the send or retry call and to the posted message.
        val saveId = ChatItem(
            4096,
            contact.id,
            messageDate,
            true,
            text,
            isSlack,
            contact.name,
            item.recipient ?: "",
            messageId
        )
        saveId.setAuthor(incomingUser)
        saveId.setServersAndSessionId(null, item.subject)
        saveId.setDeleteTime(Clock.getBaseTime())
        saveId.setRecipientCount(item.count)
        saveId.setTarget(contact)
        environment.history.saveItem(saveId)
        val serverId = item.subject
        // Only type 0 messages with a non-empty subject go on: they are sent right away when
        // online, or have their retry count raised when offline, in history and also in the
        // database when the item was stored there.
        if (!serverId.isNullOrEmpty() && isSlack == 0) {
            if (environment.isOnline) {
                environment.sendItem(contact, handledIncomingMessage, 4096, serverId, messageId, false)
            } else {
                environment.history.incrementRetry(contact, messageId, false)
                if (contactDatabase != null && handledIncomingMessage != null) {
                    contactDatabase.updateRetry(handledIncomingMessage, false)
                }
            }
        }
        // The last argument is true when the message is not from the contact in preferences or the
        // app is not active; enqueue reports through its return value whether the UI needs
        // refreshing and through showAlert whether to play a tone.
        if (environment.isUnrestricted && handledIncomingMessage != null) {
            val showAlert = BooleanHolder()
            if (contact.enqueue(
                    handledIncomingMessage,
                    showAlert,
                    !contact.isSameContact(environment.preferences.contact) || !environment.isAppActive
                )
            ) {
                environment.refreshUi()
            }
            if (showAlert.isEnabled()) {
                environment.playAlertTone()
            }
        }
        // Muted contacts skip this step, and so does a null media session.
        if (environment.isUnrestricted && !contact.isMuted) {
            environment.mediaSession?.notifyTextEvent(contact, incomingUser, item.text)
        }
        // Posting happens after all storage steps, so the posted message carries the final
        // messageId.
        environment.sessionHost.post(MessageWithText(item, messageId, 147))
        return true
    }
}
