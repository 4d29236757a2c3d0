/*
 * Turns message JSON into a Message by picking a parser from the command field and passing on the
 * resolved author. Text and channel text messages share one parser, as do alerts and channel
 * alerts. An unknown command yields null, and so does any failure inside a parser, which is logged
 * first.
 */
package com.seldezo.client.core.incoming

import app.roster.ChannelUser
import app.roster.Contact
import contact.ContactStore as Contacts
import chat.messages.Message
import com.seldezo.core.Logger
import org.json.JSONObject

class MessageFactory(private val contacts: Contacts, private val environment: MessageEnvironment): chat.messages.MessageFactory<Message> {

    /**
     * Create message.
     *
     * @param json Message
     * @param contact Contact
     * @param channelUser Author info
     */
    override fun create(json: JSONObject, contact: contact.Contact?, channelUser: contact.ChannelUser?, database: Boolean): Message? {
        val authorName = json.optString("author")
        val recipient = json.optString("author_full_name")
        var result: Message? = null
        // An author passed in always wins; otherwise a non-empty author name builds a typed
        // ChannelUser with the full name, and with neither the author is null.
        val authorInfo = if (authorName.isNullOrEmpty() || channelUser != null) channelUser else
            ChannelUser.createTyped(authorName, recipient)
        val command = json.optString("command")
        val messageFactory = when (command) {
            "text_message" -> {
                ServerMessage.ServerMessageFactory()
            }
            "alert" -> {
                TextMessage.TextMessageParser()
            }
            "channel_text_message" -> {
                ServerMessage.ServerMessageFactory()
            }
            "channel_alert" -> {
                TextMessage.TextMessageParser()
            }
            "message" -> {
                VoiceMessage.MessageFactory(contacts)
            }
            "send_location" -> {
                LocationMessage.LocationMessageParser()
            }
            "image" -> {
                ImageMessage.ImageMessageFactory(environment = environment, command = command)
            }
            else -> null
        }
        // Catching Throwable stops one bad payload from escaping this method; the log line names
        // the command but not the JSON.
        try {
            if (messageFactory != null) {
                result = messageFactory.create(json, contact, authorInfo, database)
            }
        }
        catch (ex: Throwable) {
            Logger.get().log("(MESSAGE) Failed to parse message JSON for $command")
        }
        return result
    }
}
