/*
 * Marks a transmission start: optional contact, ready time in ms, history entry.
 */
package chat.messages

import app.account.HistoryEntry
import contact.Contact

data class VoiceOutStart(
    val contact: Contact?,
    val readyToSendTimeMs: Long,
    val historyItem: HistoryEntry?
)
