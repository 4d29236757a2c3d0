package app.history

import app.device.Clock
import app.roster.Contact

class ContactCardMessage() : MessageItem(Clock.getBaseTime(), true, TransformListener.newId()) {
    private val type: Int = 32768
    private val persistent: Boolean = true

    override fun getType(): Int = type

    /**
     * Always true because persistent is a constant, so a contact card is ready as soon as it is
     * created.
     */
    override fun isReady(): Boolean = persistent

    constructor(contact: Contact, displayName: String) : this() {
        text = displayName
        name = contact.getName()
    }
}
