/*
 * Holds the common fields of a parsed chat message and exposes them through the Message interface
 * under different names: the timestamp is served as messageId, the server uid as subject, the
 * author's full name as recipient and the call id as endMs. BaseMessageParser builds it from JSON,
 * and LocationMessage reuses it as its delegate.
 */
package com.seldezo.client.core.incoming

import contact.ChannelUser
import contact.Contact
import chat.messages.Message
import chat.messages.MessageFactory
import app.device.Clock
import com.seldezo.platform.ImageUtils
import org.json.JSONObject

class BaseMessage(messageId: Int,
                  override val contact: Contact?,
                  private val authorName: String?,
                  private val source: ChannelUser?,
                  private val timestamp: Long,
                  private val serverId: String,
                  private val received: Boolean,
                  private val mediaData: String?,
                  private val receivedTime: Long = 0L,
                  private val callId: Long): Message {

    override val type: Int
        get() = -1

    /**
     * flags carries the numeric message_id, or -1 when that key is absent, null or not an integer.
     */
    override val flags: Int = messageId

    override val messageId: Long get() {
        return timestamp
    }

    override val alias: String? get() {
        return mediaData
    }

    override val subject: String get() {
        return serverId
    }

    override val authorInfo: ChannelUser? get() {
        return source
    }

    override val recipient: String? get() {
        return authorName
    }

    override val startMs: Long get() {
        return receivedTime
    }

    override val endMs: Long get() {
        return callId
    }

    override val isPlayed: Boolean get() {
        return received
    }

    class BaseMessageParser: MessageFactory<BaseMessage> {
        override fun create(json: JSONObject, contact: Contact?, author: ChannelUser?, database: Boolean): BaseMessage {
            val serverId = json.optString("uid")
            val media = json.optString("media_data")
            var flags = if (json.isNull("message_id")) -1 else {
                json.optString("message_id").toIntOrNull()?: -1
            }
            // Timestamps arrive in seconds and are scaled to milliseconds, with sts tried first
            // and then ts; e.g. sts 0 and ts 5 give 5000. If both come out below 1, stored
            // messages use the timestamp key and live ones use the current base time.
            var timestamp = json.optLong("sts") * 1000
            if (timestamp < 1) {
                timestamp = json.optLong("ts") * 1000
                if (timestamp < 1) {
                    timestamp = if (database) json.optLong("timestamp", 0L) * 1000 else Clock.getBaseTime()
                }
            }
            val callId = json.optLong("call_id", -1L)
            return BaseMessage(flags, contact, ImageUtils.emptyToNull(json.optString("author_full_name")),
                author, timestamp, serverId, database, media, 0,
                callId)
        }
    }
}
