package com.seldezo.ui.pickers

import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.UpdateProfileRequest

/**
 * ProfileSaverImpl gets every update request through this factory, via
 * ProfileEnvironment.profileUpdateFactory, and never constructs one itself.
 */
interface ProfileUpdateFactory {
    /**
     * Creates a request to update a profile.
     *
     * @param profile
     * A contact-like profile object with updated properties.
     * @param pictureLarge
     * Optional picture (full size).
     * @param pictureThumb
     * Optional picture (thumbnail).
     * @param deletePicture
     * `true` to delete the picture, `false` otherwise.
     *
     * @return An [UpdateProfileRequest] for the profile change.
     */
    fun createUpdate(
        profile: ContactRecord?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ): UpdateProfileRequest
}
