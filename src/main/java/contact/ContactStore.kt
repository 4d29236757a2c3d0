/*
 * Declares the contact store, which is also a PlugIn and a PlugInBadgeSource. It exposes loading,
 * sync and storage state, and calls to create, add, find, remove, save and flush contacts.
 * forEachContact hands each contact to a ContactFunctionCallback instead of returning a list.
 */
package contact

import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInBadgeSource

interface ContactStore : PlugIn, PlugInBadgeSource {
    val isLoading: Boolean

    val count: Int

    val version: Long

    val isDirty: Boolean

    val isReady: Boolean

    val databaseName: String

    val path: String

    val userName: String

    val storageKey: String?

    val isChanged: Boolean

    val isMigrating: Boolean

    val isInitialized: Boolean

    val isLoaded: Boolean

    val lastSyncTime: Long

    fun createContact(name: String, type: Int): Contact

    /**
     * The result is nullable, so callers must handle a null return.
     */
    fun addContact(contact: Contact): Contact?

    fun load()

    fun getContactSnapshot(id: String): ContactSnapshot?

    fun reset()

    fun removeContact(name: String): Contact?

    fun getOrCreateContact(name: String, type: Int): Contact?

    fun findContact(id: String): Contact?

    fun findContactByName(name: String): Contact?

    fun findContacts(regex: String?, mine: Boolean): List<Contact>?

    /**
     * Invokes the callback for each contact.
     */
    fun forEachContact(contactFunction: ContactFunctionCallback)

    fun save()

    fun saveAll()

    fun flush()

    fun setLastSync(value: Long)

    fun setLastUpdate(value: Long)
}
