/*
 * Pairs an outgoing message's contact with its optional history entry.
 */
package chat.messages

import app.account.HistoryEntry
import contact.Contact

data class OutgoingMessage(
    val contact: Contact,
    val historyItem: HistoryEntry?
)
