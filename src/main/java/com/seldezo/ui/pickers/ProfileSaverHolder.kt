/*
 * Process-wide ProfileSaver that passes both save calls unchanged to one ProfileSaverImpl, built
 * over a ProfileEnvironmentImpl from the app's contact store and client.
 */
package com.seldezo.ui.pickers

import androidx.annotation.WorkerThread
import app.cache.ContactBase
import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.UpdateProfileRequest
import com.seldezo.platform.App

object ProfileSaverHolder : ProfileSaver {
    /**
     * Built when this object is first used; each !! throws if App has no contact store or client
     * yet, so call only after both exist.
     */
    private val profileSaver = ProfileSaverImpl(
        ProfileEnvironmentImpl(App.getContactStore()!!, App.client!!)
    )

    override fun saveProfile(
        profile: ContactRecord?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        events: UpdateProfileRequest.ProfileListener?
    ) {
        profileSaver.saveProfile(
            profile, pictureLarge, pictureThumb, deletePicture,
            events
        )
    }

    @WorkerThread
    override fun saveContactProfile(
        profile: ContactBase?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ) {
        profileSaver.saveContactProfile(
            profile, pictureLarge, pictureThumb,
            deletePicture
        )
    }
}
