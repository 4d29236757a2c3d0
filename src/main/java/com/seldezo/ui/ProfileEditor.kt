/*
 * Holds a user's profile plus an editable copy, and saves it through a ProfilesConnection request
 * while online. save first rebuilds the editable copy from newProfileInstance. It stops there if a
 * save is pending, the user is syncing, or the client is offline or absent. Otherwise it marks the
 * save pending and calls the progress handler; on completion it clears the flag, refreshes the
 * copy and reports SUCCESS.
 */
package com.seldezo.ui

import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ProfilesConnection
import com.seldezo.platform.TimerManager
import app.cache.UserInfo
import app.contacts.avatar.ContactRecord
import app.roster.User

abstract class ProfileEditor(val user: User, val client: ClientCore?, val config: ConfigStore) {
    enum class SaveResult { SUCCESS, FAILURE }

    private var _pending: Boolean = false
    val pending: Boolean
        get() = _pending

    val profile: UserInfo = user.profile as UserInfo
    var editedProfile: UserInfo = profile.copy() as UserInfo
        private set

    fun save(resultHandler: (SaveResult) -> Unit, progressHandler: () -> Unit) {
        refreshEditedProfile()
        if (_pending || user.isSyncing) {
            return
        }
        if (client?.isOnline == true) {
            _pending = true
            progressHandler()
            val request = ProfilesConnection(SeldezoClientHelper.getClient(), user.name, user.type, false)
            request.execute(TimerManager.getInstance().state, {
                // A callback that arrives after the pending flag has already been cleared is
                // ignored.
                if (!pending) {
                    return@execute
                }
                _pending = false
                refreshEditedProfile()
                resultHandler(SaveResult.SUCCESS)
            })
        }
    }

    fun applyChanges(profile: ContactRecord) {
        profile.copyTo(editedProfile)
        user.saveProfile(editedProfile)
    }

    protected abstract fun newProfileInstance(): ContactRecord?

    private fun refreshEditedProfile() {
        val newProfile = newProfileInstance()
        if (newProfile != null) {
            user.saveProfile(newProfile)
        }
        // Falls back to an empty UserInfo when the stored profile is null or is not a UserInfo.
        editedProfile = user.profile?.copy() as? UserInfo ?: UserInfo()
    }
}
