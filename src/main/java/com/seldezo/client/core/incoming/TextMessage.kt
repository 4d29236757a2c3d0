/*
 * Wraps an item parsed by ServerMessageFactory as an alert with its text, level, broadcast flag
 * and emergency id. It reports type 2 and uses the text as its title.
 */
package com.seldezo.client.core.incoming

import contact.ChannelUser
import contact.Contact
import app.roster.ChannelWithSettings
import chat.messages.ChatHistoryItem
import chat.messages.MessageFactory
import org.json.JSONObject

class TextMessage private constructor(private val base: ChatHistoryItem,
                  override val text: String,
                  override val level: Int,
                  private val broadcast: Boolean,
                  override val emergencyId: String?): ChatHistoryItem by base, MessageDetails {

    override val type: Int = 2

    override val title: String
        get() = text

    override val isBroadcast: Boolean
        get() = broadcast

    class TextMessageParser : MessageFactory<TextMessage> {
        override fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, database: Boolean): TextMessage {
            val base = ServerMessage.ServerMessageFactory().create(json, contact, author, database)
            // A missing message key gives an empty text.
            val text = json.optString("message", "")
            // Only channel contacts read a level, defaulting to 1; others get 0, so AlertHandler
            // accepts such an alert only when the contact's type is 0.
            val level = if (contact is ChannelWithSettings) json.optInt("level", 1) else 0
            val broadcast = json.optBoolean("broadcast")
            // A missing or null key gives null, so only emergency messages carry an id.
            val emergencyId = if (json.isNull("emergency_id")) null else json.optString("emergency_id")
            return TextMessage(base, text, level, broadcast, emergencyId)
        }
    }
}
