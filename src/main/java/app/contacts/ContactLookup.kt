/*
 * Declares contact lookup, single or batch, delivering results and per-contact exceptions through
 * callbacks.
 */
package app.contacts

import app.model.Item

interface ContactLookup {
    fun lookupContacts(
        contacts: List<Item>,
        func: (Pair<List<Item>, Map<Item, Exception>>) -> Unit,
    )

    fun lookupContact(contact: Item, func: (Pair<Item, Exception>) -> Unit)
}
