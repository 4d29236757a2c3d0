package com.seldezo.ui.pickers

import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.UpdateProfileRequest

/**
 * Builds requests bound to the given client. Every argument, including a null profile or null
 * picture arrays, reaches UpdateProfileRequest unchanged.
 */
class ProfileUpdateFactoryImpl(private val client: ClientCore) :
    ProfileUpdateFactory {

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
    override fun createUpdate(
        profile: ContactRecord?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ): UpdateProfileRequest {
        // Each call returns a new request that has not been executed. The caller must run it.
        return UpdateProfileRequest(
            client,
            profile,
            pictureLarge,
            pictureThumb,
            deletePicture
        )
    }
}
