/*
 * Builds the label shown for a notification's sender or conversation. resolveName chooses by the
 * kind of contact the message carries: user, ad-hoc conversation, channel, an ad-hoc id string, or
 * a plain name. sendMessage works from the author info instead. Both can show the message
 * recipient in place of the contact when the contact is flagged and the recipient-display setting
 * is on. In sendMessage, showName also forces the recipient.
 */
package com.seldezo.ui.notifications

import app.roster.AdhocChannelName
import app.roster.AdhocConversation
import app.roster.ContactDisplayName
import app.roster.ContactList
import app.roster.ContactNameDisplay
import app.roster.User
import app.text2.Strings
import chat.messages.Message
import chat.messages.MessageSender
import com.seldezo.client.core.NamedDisplay
import com.seldezo.core.Labeled
import settings.SettingsCatalog

class ContactNotificationFactory(
    private val currentUsername: String,
    private val contactList: ContactList,
    private val languageManager: Strings,
    private val config: SettingsCatalog
) : MessageSender {

    // Pour un utilisateur signalé, affiche le destinataire si le réglage est actif
    private fun buildDisplayItem(message: Message?, contact: User?, name: String): Labeled? {
        val recipient = message?.recipient
        // The recipient replaces the contact only when a recipient exists, the contact is flagged
        // and the setting is true.
        if (recipient != null && contact?.isFlagged == true && (config.getRecipientDisplayEnabled().value as Boolean)) {
            return NamedDisplay(recipient)
        }
        return if (contact != null) {
            ContactDisplayName(contact, currentUsername, languageManager)
        } else {
            ContactDisplayName(contactList, name, currentUsername, languageManager)
        }
    }

    override fun sendNamed(contactName: String, message: Message, showName: Boolean): Labeled? =
        resolveName(contactName, message, showName)

    fun resolveName(contactName: String, message: Message?, showName: Boolean): Labeled? {
        // showName skips every lookup and shows contactName exactly as given.
        if (showName) {
            return NamedDisplay(contactName)
        }
        val contact = message?.contact
        return if (contact is User) {
            buildDisplayItem(message, contact, contact.name ?: "")
        } else {
            // A contact object from the message takes precedence. The ad-hoc id test runs only
            // when the message has no such contact, and then AdhocChannelName receives null.
            when {
                contact is AdhocConversation -> AdhocChannelName(contact, currentUsername, contactList, languageManager)
                contact is app.roster.Channel -> NamedDisplay(contact.displayName)
                AdhocConversation.isAdhocId(contactName) -> AdhocChannelName(null, currentUsername, contactList, languageManager)
                else -> buildDisplayItem(null, null, contactName)
            }
        }
    }

    override fun sendMessage(message: Message, showName: Boolean): Labeled? {
        if (message == null) return null
        val authorInfo = message.authorInfo
        if (authorInfo == null && !showName) return null

        val recipient = message.recipient
        if (!recipient.isNullOrEmpty()) {
            var isFlagged = false
            if (!showName) {
                if (authorInfo != null && (config.getRecipientDisplayEnabled().value as Boolean)) {
                    val contact = contactList.removeContact(authorInfo.name.orEmpty())
                    isFlagged = contact?.isFlagged == true
                }
            }
            // With showName, any non-empty recipient is shown. Otherwise the recipient is shown
            // only when a flagged author was found with the setting on.
            if (showName || isFlagged) {
                return NamedDisplay(recipient)
            }
        }

        // authorInfo can be null here only when showName is true.
        return ContactNameDisplay(authorInfo, currentUsername, contactList, languageManager)
    }
}
