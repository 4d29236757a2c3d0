package com.seldezo.client.core.incoming

import chat.messages.ChatMessage
import chat.messages.Message
import chat.messages.MessageFactory
import contact.ChannelUser
import contact.Contact
import org.json.JSONObject

/**
 * An incoming image, as the "image" command carries it: source is the sender name ("s"), source2
 * the image id ("id"), fileName the content type ("ct"), tags the servers that hold the image
 * ("server", then "alt_server"), language the subchannel, messageText the user it is for ("for")
 * and startTime the expiry ("tts", seconds, as milliseconds). The fields every message has come
 * from BaseMessageParser.
 */
class ImageMessage private constructor(private val base: Message,
                   override val source: String?,
                   override val source2: String?,
                   override val fileName: String?,
                   override val tags: Array<String>?,
                   override val language: String?,
                   override val messageText: String?,
                   override val startTime: Long) : Message by base, ChatMessage {

    /**
     * The same type the image chat items have.
     */
    override val type: Int
        get() = 8

    override val timestamp: Long
        get() = base.messageId

    /**
     * The image's server id ("id"): the image command carries no "uid", and stored images are
     * found by it.
     */
    override val subject: String?
        get() = source2 ?: base.subject

    override val displayName: String?
        get() = base.recipient

    override val body: CharSequence?
        get() = null

    override val summary: CharSequence?
        get() = null

    override val conversationContact: Contact?
        get() = null

    override val isDelivered: Boolean
        get() = false

    override val retryCount: Int
        get() = 0

    override val duration: Long
        get() = 0L

    /**
     * environment and command are what MessageFactory hands every image parser; the JSON alone
     * gives the message, so neither is read here.
     */
    class ImageMessageFactory(environment: MessageEnvironment, command: String) : MessageFactory<ImageMessage> {
        override fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, database: Boolean): ImageMessage {
            val base = BaseMessage.BaseMessageParser().create(json, contact, author, database)
            // Only the servers that are present are listed; with neither, tags is null.
            val servers = listOf(json.optString("server"), json.optString("alt_server")).filter { it.isNotEmpty() }
            return ImageMessage(base,
                json.optString("s").ifEmpty { null },
                json.optString("id").ifEmpty { null },
                json.optString("ct").ifEmpty { null },
                if (servers.isEmpty()) null else servers.toTypedArray(),
                json.optString("subchannel").ifEmpty { null },
                json.optString("for").ifEmpty { null },
                json.optLong("tts") * 1000)
        }
    }
}
