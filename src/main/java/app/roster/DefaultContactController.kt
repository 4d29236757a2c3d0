/*
 * Keeps the default contact named by a string setting, marks it as favorite and clears the flag on
 * all other contacts. start registers a setting observer and loads the contact. A load that
 * changes the contact id runs hide, which stops the timer, updates every contact's favorite flag,
 * posts Event(130) and restarts the timer while a default exists. setData reloads on event types
 * 6, 7, 15 and 52.
 */
package app.roster

import contact.ContactFunctionCallback
import app.events.Event
import settings.SettingEntry
import settings.SettingObserver
import com.seldezo.core.EventHub
import com.seldezo.platform.AppGlobals

class DefaultContactController(
    private val getSetting: () -> SettingEntry<String>?,
    private val getContacts: () -> ContactList?,
    private val getEventBus: () -> EventHub?,
    private val startTimer: () -> Unit,
    private val stopTimer: () -> Unit
) : UserMenuView {

    private var favoriteFound = false
    private var defaultContact: Contact? = null

    override fun getRoleInfo(): Contact? = defaultContact

    override fun hide() {
        stopTimer()
        AppGlobals.coreSettings.log("(FAVORITES) updateDefaultContact")
        // Returning here leaves the timer stopped and the flags unchanged.
        val contactList = getContacts() ?: return
        val bus = getEventBus() ?: return
        val defaultContact = getRoleInfo()
        if (defaultContact != null) {
            contactList.forEachContact(FavoriteSetter(defaultContact))
        } else {
            contactList.forEachContact(FavoriteClearer)
        }
        bus.post(Event(130))
        if (getRoleInfo() != null) {
            startTimer()
        }
    }

    override fun start() {
        val setting = getSetting()
        if (setting != null) {
            setting.addObserver(DefaultContactSettingObserver(setting, this))
        }
        loadDefaultContact()
    }

    private fun loadDefaultContact() {
        val prevDefaultContactId = getRoleInfo()?.id
        val setting = getSetting() ?: return
        val contactList = getContacts() ?: return
        // Only a local setting is matched by name. Otherwise, or with no match, getContact is
        // asked with the server value, and favoriteFound stays false.
        val contactByName = if (setting.isLocal) contactList.findContactByName(setting.value) else null
        favoriteFound = contactByName != null
        defaultContact = if (favoriteFound) contactByName else contactList.getContact(setting.serverValue)
        val newDefaultContactId = getRoleInfo()?.id
        // Comparing ids means a reload that lands on the same contact skips the list update and
        // the event; both ids being null also counts as unchanged.
        if (newDefaultContactId != prevDefaultContactId) {
            hide()
        }
    }

    /**
     * True only when the contact was matched by name from a local setting.
     */
    override fun isShowing(): Boolean = favoriteFound

    /**
     * A network-wide default contact can't be changed from the menus. An account setting always reads
     * as synced; its network value is the one it reads as local, as loadDefaultContact takes it.
     */
    override fun isRestricted(): Boolean = getSetting()?.isLocal == true

    override fun setData(event: Event) {
        when (event.type2) {
            6, 7, 15, 52 -> loadDefaultContact()
        }
    }

    private class FavoriteSetter(private val roleInfo: Contact) : ContactFunctionCallback {
        override fun invoke(c: contact.Contact) {
            val contact = c as Contact
            contact.favorite = contact.isSameContact(roleInfo)
        }
    }

    private object FavoriteClearer : ContactFunctionCallback {
        override fun invoke(c: contact.Contact) {
            (c as Contact).favorite = false
        }
    }

    private class DefaultContactSettingObserver(
        private val entry: SettingEntry<String>,
        private val controller: DefaultContactController
    ) : SettingObserver {
        /**
         * Skips the reload when the new value already equals the current contact's name or id.
         */
        override fun onChanged() {
            if (
                entry.value == controller.getRoleInfo()?.name ||
                entry.value == controller.getRoleInfo()?.id
            ) {
                return
            }
            controller.loadDefaultContact()
        }
    }
}
