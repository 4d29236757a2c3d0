/*
 * Requests a contact; the callback gets a NamedItem or null, plus a status reporter.
 */
package contact.picker

import app.ptt.addressbook.NamedItem

interface ContactPicker {
    fun requestContact(result: (NamedItem?, (ContactPickerStatus) -> Unit)->Unit)
}
