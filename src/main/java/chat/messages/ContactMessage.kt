package chat.messages

import app.transport.api.Codec
import contact.ChannelUser

/**
 * author, channel (no subchannel) and key (not encrypted) are nullable; every other field here must
 * always be present.
 */
interface ContactMessage : Message {

    val hash: String

    val channel: String?

    val contactName: String

    val author: ChannelUser?

    val timeMs: Long

    val isAcknowledged: Boolean

    val priority: Int

    val isEncrypted: Boolean

    val payload: ByteArray

    val attempts: Int

    val key: Codec?

    /**
     * The text that goes with the message's subject; null for a voice message, which carries
     * none.
     */
    val subjectText: String?
        get() = null

    /**
     * The language the message was recorded in; null when the server sends none.
     */
    val locale: String?
        get() = null

    /**
     * Whether the message was sent with priority, so a send doesn't stop its playback. Only a
     * message that says so is; the base message isn't.
     */
    val isPrioritized: Boolean
        get() = false
}
