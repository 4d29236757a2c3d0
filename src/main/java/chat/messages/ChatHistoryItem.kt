package chat.messages

/**
 * id and the timestamps are non-null Longs, while text and title may be null.
 */
interface ChatHistoryItem : Message2 {
    val id: Long
    val count: Int
    val createdAt: Long
    val updatedAt: Long
    val durationMs: Long
    val text: String?
    val title: String?
}
