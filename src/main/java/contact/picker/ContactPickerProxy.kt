/*
 * Forwards every contact request to PendingContactPicker, the single object held in delegate.
 */
package contact.picker

import app.ptt.addressbook.NamedItem

object ContactPickerProxy : ContactPicker {
    private val delegate = PendingContactPicker

    override fun requestContact(result: (NamedItem?, (ContactPickerStatus) -> Unit)->Unit) {
        delegate.requestContact(result)
    }
}
