package chat.messages

import app.transport.api.Codec
import contact.ChannelUser

/**
 * author, channel (no subchannel) and key (not encrypted) are nullable; every other field here must
 * always be present.
 */
interface ContactMessage : Message2 {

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
}
