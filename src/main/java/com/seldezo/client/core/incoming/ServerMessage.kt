package com.seldezo.client.core.incoming

import chat.messages.ChatHistoryItem
import chat.messages.Message
import chat.messages.MessageFactory
import contact.ChannelUser
import contact.Contact
import org.json.JSONObject

/**
 * A direct or channel text message: the fields every message has come from BaseMessageParser
 * (subject is the server id "uid"), the text from "message" and the recipient count from
 * "recipients". id is the message_id, so it is -1 when the server sent none.
 */
class ServerMessage private constructor(private val base: Message,
                    override val text: String,
                    override val count: Int) : Message by base, ChatHistoryItem {

    override val type: Int
        get() = 4096

    override val id: Long
        get() = base.flags.toLong()

    override val createdAt: Long
        get() = base.messageId

    override val updatedAt: Long
        get() = base.messageId

    override val durationMs: Long
        get() = 0L

    /** Its text, as its readers (the call notification, NotificationItem) show a text item's title, and TextMessage's is. */
    override val title: String?
        get() = text

    class ServerMessageFactory : MessageFactory<ServerMessage> {
        override fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, database: Boolean): ServerMessage {
            val base = BaseMessage.BaseMessageParser().create(json, contact, author, database)
            return ServerMessage(base, json.optString("message", ""), json.optInt("recipients", 0))
        }
    }
}
