package chat.messages

import contact.Contact

/**
 * id and the timestamps are non-null Longs, while text and title may be null.
 */
interface ChatHistoryItem : Message {
    val id: Long
    val count: Int
    val createdAt: Long
    val updatedAt: Long
    val durationMs: Long
    val text: String?
    val title: String?

    /**
     * The wall-clock time (ms) the item was created; 0 when unknown.
     */
    fun getTimestamp(): Long = createdAt

    /**
     * The conversation (user, channel or group) the item belongs to.
     */
    fun getOwner(): Contact? = contact
}
