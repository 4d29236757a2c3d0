package chat.messages

import contact.ChannelUser
import contact.Contact

/**
 * Common base of the message interfaces in this package.
 */
interface Message {
    val flags: Int
    val messageId: Long
    val type: Int
    val alias: String?
    val contact: Contact?
    val authorInfo: ChannelUser?
    val subject: String?
    val startMs: Long
    val endMs: Long
    val recipient: String?
    val isPlayed: Boolean
}
