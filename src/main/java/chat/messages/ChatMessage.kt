/*
 * Declares the read-only fields a chat message exposes beyond Message: text, display data, timing,
 * delivery and retry state, tags and an attached file name.
 */
package chat.messages

import contact.Contact

interface ChatMessage : Message {
    val body: CharSequence?
    val messageText: String?
    val displayName: String?
    val summary: CharSequence?
    val timestamp: Long
    val source: String?
    val source2: String?
    val conversationContact: Contact?
    val tags: Array<String>?
    val language: String?
    val isDelivered: Boolean
    val retryCount: Int
    val startTime: Long
    val duration: Long
    val fileName: String?
}
