package contact

/**
 * Listens for changes to contact data.
 */
interface ContactChangeListener {
    /**
     * Visibility is exposed alongside the callback, as in ContactStatusListener.
     */
    val isVisible: Boolean

    fun onContactChanged(updatedContact: Contact)
}
