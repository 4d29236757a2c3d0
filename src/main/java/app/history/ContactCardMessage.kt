/*
 * Makes a history item of type 32768, stamped with Clock.getBaseTime() and a new HistoryManager
 * id. The secondary constructor stores the display name as text and the contact's name as name.
 * isReady always returns true because persistent is a constant true.
 */
package app.history

import app.device.Clock
import app.roster.Contact

class ContactCardMessage() : MessageItem(Clock.getBaseTime(), true, HistoryManager.createId()) {
    override val type: Int = 32768
    private val persistent: Boolean = true

    override val isReady: Boolean get() = persistent

    constructor(contact: Contact, displayName: String) : this() {
        text = displayName
        name = contact.name
    }
}
