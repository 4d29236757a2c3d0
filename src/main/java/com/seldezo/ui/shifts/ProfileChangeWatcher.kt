/*
 * Listens on the event bus for profile updates and, for flagged roster users, restores a cleared
 * display description through the shift manager. start subscribes and first disposes any earlier
 * subscription, so repeated starts do not handle each event twice; stop disposes the current
 * subscription. Only ProfileUpdateEvent instances reach the handler, and other events are ignored.
 */
package com.seldezo.ui.shifts

import app.cache.UserInfo
import app.roster.User
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.pickers.ProfileUpdateEvent
import io.reactivex.rxjava3.disposables.Disposable
import settings.SettingsCatalog

class ProfileChangeWatcher(private val shiftManager: ShiftManager, private val config: SettingsCatalog) {

    /**
     * Both profile and user must be UserInfo, and the type checks also smart-cast them so their
     * descriptions can be read.
     */
    private fun handleProfileChange(event: ProfileUpdateEvent) {
        val  contact = event.contact

        if(event.profile !is UserInfo || event.user !is UserInfo) {
            return
        }

        if (contact is User && contact.isFlagged() && config.restoreShiftName.value && event.profile.description.isNullOrEmpty().not() && event.user.description.isNullOrEmpty()) {
            // The full name was cleared; keep the previous one as the contact's last known name.
            shiftManager.updateContactName(contact, event.profile.description)
        }
    }

    private var disposable: Disposable? = null

    fun start() {
        disposable?.dispose()
        disposable = EventBus.subscribe { event ->
            when(event){
                is ProfileUpdateEvent -> {
                    handleProfileChange(event)
                }
            }
        }
    }

    fun stop() {
        disposable?.dispose()
    }
}
