/*
 * Declares a listener with a visibility flag, notified with an updated contact.
 */
package contact

interface ContactStatusListener {
    val isVisible: Boolean

    fun onContactUpdated(updatedContact: Contact)
}
