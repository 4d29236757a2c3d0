/*
 * Decides whether to show the address book feature. load() takes a snapshot of the address book
 * entries. isEnabled() then needs a non-empty snapshot, a user who is not an admin, and the remote
 * config flag.
 */
package app.ptt.addressbook

import app.session.ObjectArrayList
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.RemoteConfig
import com.seldezo.platform.addressbook.ContactsAddressBook

class AccessChecker private constructor() {
    private var store: ObjectArrayList? = null

    fun load() {
        store = ContactsAddressBook().entries
    }

    fun isEnabled(): Boolean {
        val store = store
        // Until load() has run, store is null, so the feature stays hidden.
        if (store == null || store.empty()) {
            // Nothing to show.
            return false
        }

        // A null client counts as a user who is not an admin.
        if (AppGlobals.client?.isCurrentUserAdmin() == true) {
            return false
        }

        // Check if the feature is allowed by the current config.
        return RemoteConfig.getInstance().isAddressBookExperimentShown()
    }

    companion object {
        val instance = AccessChecker()
    }
}
