/*
 * Turns profile-update outcomes into an optional Boolean callback, true when updated and false on
 * failure; a null callback drops both.
 */
package com.seldezo.ui.shifts

import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.UpdateProfileRequest

class CallbackListener(private val onResult: ((Boolean)-> Unit)?):
    UpdateProfileRequest.ProfileListener {

    override fun onProfileUpdated(profile: ContactRecord?) {
        onResult?.invoke(true)
    }

    override fun onUpdateFailed() {
        onResult?.invoke(false)
    }
}
