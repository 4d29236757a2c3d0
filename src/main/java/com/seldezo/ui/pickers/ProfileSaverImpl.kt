package com.seldezo.ui.pickers

import app.cache.ChannelInfo
import app.cache.ContactBase
import app.cache.UserInfo
import app.contacts.avatar.ContactRecord
import com.seldezo.client.core.UpdateProfileRequest
import com.seldezo.client.core.analytics.ContactKeywordExperiment
import com.seldezo.client.core.packet.StatusFilter
import com.seldezo.platform.App

/**
 * Saves profiles through the given environment.
 *
 * @param environment
 * The environment.
 */
class ProfileSaverImpl(
    private val environment: ProfileEnvironment
) : ProfileSaver {

    /**
     * Handles a finished profile update: on success the result is stored and
     * [onSuccess] is run, otherwise the failure is reported and logged.
     */
    private fun handleResult(
        profileUpdate: UpdateProfileRequest,
        onSuccess: () -> Unit,
        result: ContactBase,
        profile: ContactRecord?,
        events: UpdateProfileRequest.ProfileListener?
    ) {
        // On success the request's profile store is copied into result before the analytics
        // supplier is added and before onSuccess runs.
        if (profileUpdate.isOk) {
            profileUpdate.profileStore.copyTo(result)
            environment.analytics.addSuppliers(
                ContactKeywordExperiment(
                    result.name,
                    result, environment.contactList
                )
            )
            onSuccess()
        } else {
            // request was not OK - log error
            events?.onUpdateFailed()
            val errorInfo: String? = profileUpdate.error
            // A null profile or a UserInfo is logged as a user. Any other non-null profile is
            // logged as a channel.
            val isUser = if (profile != null) profile is UserInfo else true
            val name = profile?.name
            App.getCoreSettings()
                .d(
                    "Failed to save profile for " + (if (isUser) "user " else "channel ") +
                        name + " while doing update_profile (" + errorInfo + ')'
                )
        }
    }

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
    override fun saveProfile(
        profile: ContactRecord?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        events: UpdateProfileRequest.ProfileListener?
    ) {
        // A null profile, or an environment that is not muted, ends here with no request sent. The
        // listener still gets onUpdateFailed.
        if (profile == null || !environment.isMuted) {
            events?.onUpdateFailed()
            return
        }

        val isChannel = profile is ChannelInfo
        val myChannelName = if (isChannel) profile.name else null
        val myId: ContactBase = if (isChannel) ChannelInfo() else UserInfo()

        val account = environment.account
        val server = account.getServerName()
        // The channel flag goes into the cache key as 1 for a channel and 0 for a user, together
        // with myId.name and the server name.
        val channelId = if (isChannel) 1 else 0
        // For each cache, new bytes are stored, a deletion sends a status, and an unchanged
        // picture touches nothing. This runs only through handleResult after a successful request.
        val finish: () -> Unit = {
            // Store the thumbnail in the small image cache.
            if (pictureThumb != null) {
                environment.smallImageCache.sendBinary(
                    myId.name, server, channelId,
                    myId.createdTime, pictureThumb
                )
            } else if (deletePicture) {
                environment.smallImageCache.sendStatus(myId.name, server, channelId)
            }

            // Store the fullsize portrait in the large image cache.
            if (pictureLarge != null) {
                environment.largeImageCache.sendBinary(
                    myId.name, server, channelId,
                    myId.createdTime, pictureLarge
                )
            } else if (deletePicture) {
                environment.largeImageCache.sendStatus(myId.name, server, channelId)
            }

            // make sure we send the new status if we changed our own profile
            if (myChannelName == null) {
                App.getCoreSettings()
                    .e("Updated own profile, sending status with new timestamp")
                environment.profileFeed.reset()
            }

            events?.onProfileUpdated(myId)

            // notify the session if we are still connected and the picture changed
            if (environment.isConnected && (deletePicture || (pictureLarge != null) || (pictureThumb != null))) {
                environment.profileSession.post(
                    StatusFilter(
                        true, true,
                        false, environment.isQueueIdle
                    )
                )
            }
        }

        // The request is created only after the null and muted checks have passed.
        val request = environment.profileUpdateFactory.createUpdate(
            profile,
            pictureLarge,
            pictureThumb,
            deletePicture
        )

        // execute the request in our send queue
        request.execute(environment.commandQueueRunner, Runnable {
            // handleResult is passed to execute as a callback together with commandQueueRunner.
            // The cache writes and the listener calls happen inside that callback.
            handleResult(request, finish, myId, profile, events)
        })
    }

    /**
     * Saves a [ContactBase] profile on the calling thread.
     *
     * @param profile
     * The profile information.
     * @param pictureLarge
     * The full-size profile picture bytes, which may be null.
     * @param pictureThumb
     * The thumbnail profile picture bytes, which may be null.
     * @param deletePicture
     * `true` if the picture is being deleted, `false`
     * if it is being replaced.
     */
    override fun saveContactProfile(
        profile: ContactBase?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ) {
        // A request is created only for a non-null profile while muted. Otherwise the method
        // returns with no callback and no log entry.
        val myProfile = if (profile == null || !environment.isMuted) null else {
            environment.profileUpdateFactory.createUpdate(
                profile,
                pictureLarge, pictureThumb, deletePicture
            )
        }
        if (null == myProfile) {
            return
        }

        val isChannel = profile is ChannelInfo
        val myChannelName = if (profile is ChannelInfo) profile.name else null
        val myId: ContactBase = if (isChannel) ChannelInfo() else UserInfo()
        val account = environment.account
        val server = account.getServerName()
        val channelId = if (isChannel) 1 else 0
        val finish: () -> Unit = {
            // Store the thumbnail in the small image cache.
            if (pictureThumb != null) {
                environment.smallImageCache.sendBinary(
                    myId.name, server, channelId,
                    myId.createdTime, pictureThumb
                )
            } else if (deletePicture) {
                environment.smallImageCache.sendStatus(myId.name, server, channelId)
            }

            // Store the fullsize portrait in the large image cache.
            if (pictureLarge != null) {
                environment.largeImageCache.sendBinary(
                    myId.name, server, channelId,
                    myId.createdTime, pictureLarge
                )
            } else if (deletePicture) {
                environment.largeImageCache.sendStatus(myId.name, server, channelId)
            }

            // make sure we send the new status if we changed our own profile
            if (myChannelName == null) {
                App.getCoreSettings()
                    .e("Updated own profile, sending status with new timestamp")
                environment.profileFeed.reset()
            }

            // notify the session if we are still connected and the picture changed
            if (environment.isConnected && (deletePicture || (pictureLarge != null) || (pictureThumb != null))) {
                environment.profileSession.post(
                    StatusFilter(
                        true, true,
                        false, environment.isQueueIdle
                    )
                )
            }
        }
        // The same object as myId, so finish uses what handleResult fills in from the request's
        // profile store on success.
        val result: ContactBase = myId
        // execute the request on the calling thread
        myProfile.run()
        // run() has already finished on this thread, so the outcome is known here. Passing null
        // events means a failure is only logged.
        handleResult(myProfile, finish, result, profile, null)
    }
}
