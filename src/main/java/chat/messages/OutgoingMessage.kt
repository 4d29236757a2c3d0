package chat.messages

import app.account.Account2
import contact.Contact

/**
 * The contact is required, but the history item may be null.
 */
data class OutgoingMessage(
    val contact: Contact,
    val historyItem: Account2?
)
