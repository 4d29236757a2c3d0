/*
 * Holds the edit state of the user's own profile on top of ProfileEditor: pending image bytes,
 * deletion flags, the photo source for analytics, and an in-progress flag that blocks overlapping
 * saves. A picked image is cropped square, scaled and compressed into two JPEGs for
 * ProfileImageCache. save resets a mismatched edited name, logs analytics and sends the profile
 * with pending images to ProfileSaverHolder. Its listener clears the pending images and reports
 * success or failure. The activity is held weakly, so this helper does not keep it alive.
 */
package com.seldezo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.seldezo.client.core.analytics.PhotoSource
import com.seldezo.client.core.analytics.SignUpSource
import app.cache.ContactBase
import app.contacts.avatar.ContactRecord
import app.events.Event
import app.roster.User
import app.session.StringUtils
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.ProfilePictureEvent
import com.seldezo.client.core.logVerbose
import com.seldezo.client.core.logWarning
import com.seldezo.client.core.UpdateProfileRequest.ProfileListener
import com.seldezo.core.cache.IconHelper
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import com.seldezo.ui.pickers.ProfileSaverHolder
import java.lang.ref.WeakReference

class UserProfileHelper(user: User, client: ClientCore?, config: ConfigStore, activity: SeldezoActivity?) :
    ProfileEditor(user, client, config) {
    /**
     * Set by save and cleared by either listener callback; while it is true, save returns at once.
     */
    private var inProgress = false
    /**
     * Reported in the ProfilePictureEvent on save. The picker sets it to camera or library, and
     * markImageDeleted sets it to DELETED.
     */
    private var imageSource: PhotoSource? = null
    /**
     * Read only through isImageRemovalPending, which clears it once the contacts path is
     * non-empty.
     */
    private var imageRemovalPending = false
    /**
     * True from markImageDeleted until setImages or clearPendingImage runs; it is sent to the
     * saver and feeds the delete item count.
     */
    private var imageDeleted = false
    /**
     * Pending full-size bytes, and below them the thumbnail bytes, both passed to the saver; both
     * are nulled on delete and after every save result.
     */
    private var largeImage: ByteArray? = null
    private var smallImage: ByteArray? = null
    /**
     * Methods that need the activity return silently once it has been collected.
     */
    private val activityRef = WeakReference<SeldezoActivity>(activity)

    companion object{
        @JvmStatic
        fun clearPendingImage(helper: UserProfileHelper) {
            // Synchronized on the helper, the same monitor ProfileDelayedRefresh takes while
            // refreshing the image.
            synchronized(helper) {
                helper.smallImage = null
                helper.largeImage = null
                helper.imageDeleted = false
            }
        }

        @JvmStatic
        fun setImageSource(helper: UserProfileHelper, source: PhotoSource?) {
            helper.imageSource = source
        }
    }

    fun setLargeImage(bytes: ByteArray?) {
        largeImage = bytes
    }

    fun setInProgress(value: Boolean) {
        inProgress = value
    }

    fun setSmallImage(bytes: ByteArray?) {
        smallImage = bytes
    }

    /**
     * Edits start from the client's current channel record; the result is null without a client or
     * account.
     */
    override fun newProfileInstance(): ContactRecord? {
        return client?.account?.currentChannel
    }

    fun isNameEmpty(): Boolean {
        // Reads the application-wide client, not the one given to this helper, and treats a null
        // or empty path as empty.
        var profile = SeldezoBaseApplication.getInstance().getClient().contacts.path
        return profile == null || profile.isEmpty()
    }

    fun openChangePassword() {
        val base = activityRef.get() ?: return
        val intent = Intent(base, ChangePasswordActivity::class.java)
        // Passes a boolean extra and asks for a result under request code 37. If no activity can
        // handle the intent, the exception is swallowed and nothing happens.
        intent.putExtra("mesh", true)
        try {
            base.startActivityForResult(intent, 37)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    fun pickImage(onError: (CharSequence) -> Unit) {
        val activity = activityRef.get() ?: return
        // The callback reads this helper's state to decide whether the delete item appears.
        ListViews.pickImage(activity, ProfileImagePickerCallback(onError, this), null, true)
    }

    fun getActivityRef(): WeakReference<SeldezoActivity> {
        return activityRef
    }

    fun isImageDeleted(): Boolean {
        return imageDeleted
    }

    fun isImageRemovalPending(): Boolean {
        // Once set, the flag survives only while isNameEmpty holds. For example, if it is set
        // while the path is empty, reads return true; after the path becomes non-empty, the next
        // read clears it for good.
        if (imageRemovalPending) imageRemovalPending = imageRemovalPending && isNameEmpty()
        return imageRemovalPending
    }

    fun getLargeImage(): ByteArray? {
        return largeImage
    }

    fun isInProgress(): Boolean {
        return inProgress
    }

    fun markImageDeleted() {
        // Pending bytes are dropped, the source becomes DELETED for analytics, and the next save
        // sends the deletion flag as true.
        imageSource = PhotoSource.DELETED
        largeImage = null
        smallImage = null
        imageDeleted = true
    }

    /**
     * A new image cancels any earlier deletion; the thumbnail may be null.
     */
    fun setImages(largeImageBytes: ByteArray, thumbLargeBytes: ByteArray?) {
        largeImage = largeImageBytes
        smallImage = thumbLargeBytes
        imageDeleted = false
    }

    fun save(resultHandler: (SaveResult) -> Unit) {
        // A save made while another is running is dropped without calling resultHandler.
        if (inProgress) {
            return
        }

        // The comparison ignores case, and null names compare as empty. "bob" against user "Bob"
        // is kept as "bob"; "Rob" against "Bob" is logged and reset to "Bob".
        if (StringUtils.compareIgnoreCase(
                editedProfile.name ?: "",
                user.name ?: ""
            ) != 0
        ) {
            logWarning(
                "Detected wrong profile name (" + editedProfile.name + " / " + user
                    .name + ')'
            )
            editedProfile.name = user.name
        }
        // This is only logged; saving goes on with the empty name.
        if (ImageUtils.isEmpty(editedProfile.name)) {
            logWarning("Detected empty profile name")
        }
        // Set before the analytics call and the request, so a re-entrant save is rejected.
        inProgress = true
        // The event is logged for every attempted save, before the outcome is known.
        Analytics.getInstance().logEvent(
            ProfilePictureEvent(
                imageSource,
                profile.isFavorite,
                SignUpSource.FROM_PROFILE
            )
        )
        // Both callbacks clear inProgress and the pending images before reporting. Success also
        // needs the returned name to equal the user's name exactly, so a returned "bob" for user
        // "Bob" reports FAILURE.
        val listener: ProfileListener = object : ProfileListener {
            override fun onProfileUpdated(profile: ContactRecord?) {
                setInProgress(false)
                if (profile == null) {
                    onUpdateFailed()
                    return
                }
                // Changes are applied before the name check, so a record that then fails the check
                // is still applied.
                applyChanges(profile)
                if ((profile as ContactBase).name != user.name) {
                    onUpdateFailed()
                    return
                }
                clearPendingImage(this@UserProfileHelper)
                resultHandler(SaveResult.SUCCESS)
                val client = SeldezoBaseApplication.getInstance().getClient()
                // The post-save hook runs after SUCCESS has been reported, once the application
                // client is ready.
                client.runWhenReady {
                    ClientCore.onProfileSaved(client)
                }
            }

            override fun onUpdateFailed() {
                setInProgress(false)
                clearPendingImage(this@UserProfileHelper)
                resultHandler(SaveResult.FAILURE)
            }
        }
        // The images and the deletion flag go with the edited profile, and the listener receives
        // the outcome.
        ProfileSaverHolder.saveProfile(
            editedProfile,
            largeImage,
            smallImage,
            imageDeleted,
            listener
        )
    }

    fun setImageRemovalPending(value: Boolean) {
        imageRemovalPending = value
    }

    /**
     * Picker callback. A picked bitmap becomes a large JPEG (scale argument 640, compression
     * argument 150 * 1024 = 153600) and a thumbnail (160, 20 * 1024 = 20480), both handed to
     * ProfileImageCache. It also offers one extra delete item based on the helper's state.
     */
    class ProfileImagePickerCallback(
        private val onError: (CharSequence) -> Unit,
        private val helper: UserProfileHelper
    ) :
        ListViews.ImagePickCallback {
        override fun getActivity(): Activity? = helper.getActivityRef().get()

        override fun onImagePicked(image: Bitmap?, fromCamera: Boolean, dateTaken: Long): Boolean {
            logVerbose("(PROFILE) onImage() callback")
            // A null bitmap counts as handled, with no error and no state change.
            if (image == null) return true
            // The source is recorded before processing, so it stays set even if resizing then
            // fails.
            setImageSource(
                helper,
                if (fromCamera) PhotoSource.FROM_CAMERA else PhotoSource.FROM_LIBRARY
            )
            // Each failed step reports the same resize error text and still returns true.
            val cropped = ImageUtils.cropToSquare(image) ?: return true.also {
                val f = AppGlobals.networkFactory
                val s = f.getString("profile_error_picture_resize")
                onError(s.orEmpty())
            }
            try {
                // A scaled copy that differs from the cropped bitmap is recycled right after
                // compression; the crop itself is kept for the thumbnail and recycled in finally.
                var data = ImageUtils.scaleBitmap(cropped, 640, true)?.let {
                    val bytes = ImageUtils.compressToJpegBytes(it, 150 * 1024)
                    if (it != cropped) it.recycle()
                    bytes
                } ?: return true.also {
                    val f = AppGlobals.networkFactory
                    val s = f.getString("profile_error_picture_resize")
                    onError(s.orEmpty())
                }
                val thumb = ImageUtils.scaleBitmap(cropped, 160, true)?.let {
                    val bytes = ImageUtils.compressToJpegBytes(it, 20 * 1024)
                    if (it != cropped) it.recycle()
                    bytes
                } ?: return true.also {
                    val f = AppGlobals.networkFactory
                    val s = f.getString("profile_error_picture_resize")
                    onError(s.orEmpty())

                }
                // The results go to ProfileImageCache, not to this helper's image fields.
                ProfileImageCache.setImage(data, thumb)
            } finally {
                // Recycles the square crop only when cropping produced a new bitmap, never the
                // bitmap that was passed in.
                if (cropped != image) cropped.recycle()
            }
            return true
        }

        override fun onFailed() {
        }

        override fun getExtraItemTitle(button: Int): CharSequence? {
            return AppGlobals.networkFactory.getString("delete_picture")
        }

        override fun getTitle(): CharSequence? {
            return AppGlobals.networkFactory.getString("select_image")
        }

        override fun getType(): ListViews.ImageSource? {
            return ListViews.ImageSource.ALL_CAMERA
        }

        override fun getExtraItemCount(): Int {
            // Since && binds before ||, one item is shown when the profile has a description and
            // the image is not deleted, or whenever a large image is pending; otherwise there are
            // none.
            return if (!ImageUtils.isEmpty(helper.profile.description) && !helper.isImageDeleted() ||
                helper.getLargeImage() != null
            ) 1 else 0
        }

        override fun isEnabled(): Boolean {
            return true
        }

        override fun getMaxImageSize(): Int {
            return 960
        }

        override fun onImagePicked(action: Int) {
            // Action 0 clears ProfileImageCache; any other action does nothing.
            if (action == 0) {
                ProfileImageCache.clear()
            }
        }

        override fun attachMenu(menu: MenuDialog?) {
            ImagePickUtils.attachAdapter(this, menu)
        }

        override fun detachMenu(menu: MenuDialog?) {
            ImagePickUtils.detachAdapter(this, menu)
        }

        override fun getExtraItemIcon(deleteState: Int): Drawable? {
            return IconHelper.loadDrawable("ic_delete")
        }

        override fun isCameraOnly(): Boolean {
            // Answers with ImagePickUtils.isAvailable, while this callback's own isAvailable
            // always returns false.
            return ImagePickUtils.isAvailable(this)
        }

        override fun isAvailable(): Boolean {
            return false
        }

        override fun acceptsMessage(event: Event): Boolean {
            return false
        }

        override fun isProfileOnly(): Boolean {
            return false
        }

        override fun showError(text: CharSequence) {
            onError(text)
        }
    }
}
