/*
 * Holds one notification's data and turns it into display text. The secondary constructor copies
 * the type, author and title from a Message and keeps the message, which the text and
 * linked-source checks read. getDisplayText chooses raw or history-formatted text and falls back
 * to a per-type default when the text is empty. It then wraps the text in the channel template
 * when the sender resolves to a name.
 */
package com.seldezo.ui.notifications

import app.session.StringUtils
import app.text2.Strings
import chat.messages.ChatHistoryItem
import chat.messages.Message
import chat.messages.MessageSender
import com.seldezo.client.core.incoming.MessageDetails
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.contacts.HistoryTextFactory
import contact.ChannelUser

data class NotificationItem(
    val type: Int,
    val author: ChannelUser?,
    val timestamp: Long,
    val text: String?,
    private val locale: Strings,
    val id: String? = null
) {
    /**
     * These are not constructor parameters, so data-class equals, hashCode and copy ignore flagged
     * and message.
     */
    var flagged: Boolean = false
    var message: Message? = null

    /**
     * Construit un NotificationItem à partir d'un Message
     */
    constructor(message: Message, locale: Strings, id: String?) : this(
        type = message.type,
        author = message.authorInfo,
        timestamp = 0L,
        text = (message as? ChatHistoryItem)?.title,
        locale = locale,
        id = id
    ) {
        // Set after delegation because message is not a primary-constructor property. Items built
        // this way keep timestamp 0.
        this.message = message
    }

    /**
     * Indique si le message a une source liée
     */
    fun hasLinkedSource(): Boolean {
        return (message as? MessageDetails)?.emergencyId != null
    }

    /**
     * Récupère le texte formaté pour l'affichage de la notification
     */
    fun getDisplayText(messageId: String?, throughProximitySpeaker: Boolean, displayNames: MessageSender, showContactName: Boolean): String {
        val displayText: String?

        if (type == 8 || type == 4096) {
            displayText = HistoryTextFactory.createNotificationText(messageId, throughProximitySpeaker, text, locale)
        } else {
            displayText = text
        }

        var finalText = displayText

        // Texte par défaut selon le type quand le message est vide
        if (ImageUtils.isEmpty(finalText)) {
            // Types with no default here, such as 4096, end up as an empty string.
            finalText = when (type) {
                1 -> locale.getString("notification_audio_message")
                2 -> locale.getString("default_call_alert_text")
                8 -> locale.getString("notification_image_message")
                512 -> locale.getString("notification_location_message")
                else -> ""
            }
        }

        val contact = message?.let { displayNames.sendMessage(it, showContactName) }
        val name = contact?.id
        // For example, with name "Ann" and text "Hi", %name% becomes Ann and then %value%, matched
        // ignoring case, becomes Hi.
        if (name != null) {
            var template = locale.getString("notification_channel_message")
            template = template.orEmpty().replace("%name%", name)
            finalText = template.replace("%value%", finalText!!, true)
        }
        return StringUtils.normalizeText(finalText, true)
    }
}
