package com.seldezo.ui.pickers

import androidx.annotation.WorkerThread
import app.cache.ContactBase
import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.UpdateProfileRequest

/**
 * Saves own profile and notifies any subscribers that the
 * profile has changed.
 */
interface ProfileSaver {
    /**
     * Saves my own contact info
     *
     * @param profile
     * My profile information.
     * @param pictureLarge
     * My full-size profile picture bytes, which may be null.
     * @param pictureThumb
     * My thumbnail profile picture bytes, which may be null.
     * @param deletePicture
     * `true` if the picture is being deleted, `false`
     * if it is being replaced.
     * @param events
     * An optional callback listener to update on status.
     */
    fun saveProfile(
        profile: ContactRecord?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        events: UpdateProfileRequest.ProfileListener?
    )

    /**
     * Runs the update synchronously on the caller's thread, so call it off the main thread. It has
     * no listener, so failures show up only in the log.
     */
    @WorkerThread
    fun saveContactProfile(
        profile: ContactBase?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    )
}
