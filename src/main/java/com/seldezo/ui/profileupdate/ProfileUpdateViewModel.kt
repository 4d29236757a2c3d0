/*
 * Backs a profile-update screen that collects a display name and an optional photo and saves them
 * with UserProfileHelper. Private MutableLiveData fields are exposed as read-only LiveData in
 * init, and the button title, error flag and trimmed name are derived with map. saveProfile marks
 * the screen as connecting, checks the name, and compresses the avatar into a small and a large
 * JPEG. It then saves and, on success, enables the screen, logs analytics and may call
 * environment.roster.show. setAvatar uses postValue, so the avatar reaches saveProfile only after
 * the main thread has applied it.
 */
package com.seldezo.ui.profileupdate

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import com.seldezo.client.core.analytics.ChangeType
import com.seldezo.client.core.analytics.PhotoSource
import com.seldezo.client.core.analytics.SignUpSource
import app.roster.User
import com.lanrinex.pocid.R
import com.seldezo.client.core.analytics.DisplayNameAddedEvent
import com.seldezo.client.core.analytics.ProfilePictureEvent
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.RemoteConfig
import com.seldezo.platform.StringUtils
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInMenuItem
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.ui.UserProfileHelper
import com.seldezo.ui.ProfileEditor
import com.seldezo.ui.SeldezoActivity

class ProfileUpdateViewModel(
    environment: PlugInEnvironment,
    bundle: Bundle?
) : PlugInViewModel(environment, bundle) {

    val username: LiveData<String?>
    val buttonTitle: LiveData<String>
    val connecting: LiveData<Boolean>
    val hasUserError: LiveData<Boolean?>
    /**
     * Read once from config at construction. Unlike the other fields it does not update later.
     */
    val signOnLinkEnabled: Boolean
    val enabledSetting: LiveData<Boolean?>
    val avatar: LiveData<Bitmap?>
    val userError: LiveData<CharSequence?>
    val nameHint: LiveData<String?>
    val nameValue: LiveData<String?>
    val trimmedName: LiveData<String?>
    val tip: LiveData<String?>
    /** The app's theme; the layout draws the profile picture for it. */
    val lightTheme: LiveData<Boolean?> = MutableLiveData(AppGlobals.getConfig().getLightTheme().value)

    /**
     * Set by setAvatar and sent with ProfilePictureEvent when a save includes an image.
     */
    private var photoSource: PhotoSource? = null
    private val tipText = MutableLiveData<String?>()
    private val errorMessage = MutableLiveData<CharSequence?>()
    private val nameHintData = MutableLiveData<String?>()
    private val nameInput = MutableLiveData<String?>()
    private val usernameSource = MutableLiveData<String?>()
    private val avatarData = MutableLiveData<Bitmap?>()
    private val connectingData = MutableLiveData<Boolean>()
    private val enabledData = MutableLiveData<Boolean?>()

    init {
        // While saving, the button reads "update_button_updating", otherwise
        // "update_button_title". A missing string gives "".
        buttonTitle = connectingData.map {
            if (it) environment.fileSystem.getString("update_button_updating").orEmpty()
            else environment.fileSystem.getString("update_button_title").orEmpty()
        }
        username = usernameSource
        connecting = connectingData
        enabledSetting = enabledData
        avatar = avatarData
        tip = tipText
        userError = errorMessage
        nameHint = nameHintData
        nameValue = nameInput
        // A null message gives null, an empty one false and any text true. errorMessage starts as
        // "", so no error shows at first.
        hasUserError = userError.map { it?.isNotEmpty() }
        trimmedName = nameValue.map {
            it?.trim()
        }

        mutableTitle.value = environment.fileSystem.getString("update_profile_title")
        tipText.value = environment.fileSystem.getString("update_profile_tip")
        errorMessage.value = ""
        nameHintData.value = environment.fileSystem.getString("start_shift_name_hint")
        nameInput.value = ""
        usernameSource.value = environment.account?.username
        avatarData.value = null
        // Stays false until a save succeeds and posts true.
        mutableEnabled.value = false
        connectingData.value = false
        enabledData.value = RemoteConfig.getInstance().isInviteCoworkersEnabled()

        // The support item sets the intent and then clears it. An observer attached later sees
        // only null and does not reopen the support screen.
        mutableItems.value = listOf(
            PlugInMenuItem(
                itemId = R.id.menu_support,
                icon = "ic_help",
                iconType = IconStyle.APPBAR,
                doMenu = {
                    mutableIntent.value = environment.navigator.createIntent()
                    mutableIntent.value = null
                    true
                }
            )
        )
        signOnLinkEnabled = AppGlobals.getConfig().getProfileImagesEnabled().value
        // Logged once per view model, with environment.version as the network property.
        BaseAnalyticsEvent("invite_coworkers_accepted").apply {
            putProperty("network", environment.version)
            environment.httpClient.logEvent(this)
        }
    }

    override fun isDismissible() = false

    fun setAvatar(bitmap: Bitmap?, camera: Boolean) {
        avatarData.postValue(bitmap)
        // A null bitmap clears the source, so a removed photo sends no source.
        photoSource = when {
            bitmap == null -> null
            camera -> PhotoSource.FROM_CAMERA
            else -> PhotoSource.FROM_LIBRARY
        }
    }

    fun saveProfile() {
        // Set before the name check so the button shows the updating title. Both the empty-name
        // return and the save callback set it back to false.
        connectingData.value = true
        // For example, "  Ann " becomes "Ann". Input of only spaces trims to "", which sets the
        // name error and stops.
        val displayName = nameValue.value.toString().trim()
        if (displayName.isEmpty()) {
            errorMessage.value = environment.fileSystem.getString("update_profile_error_name")
            connectingData.value = false
            return
        }

        var notifyCw = false
        // save profile
        val user = User(environment.account?.username)
        val editor = UserProfileHelper(
            user,
            AppGlobals.getClient(),
            AppGlobals.getConfig(),
            SeldezoActivity.getActive()
        )
        editor.setImageRemovalPending(true)
        editor.editedProfile.name = displayName
        val result = avatarData.value
        if (result != null) {
            environment.logger.log("(ProfileUpdateViewMode) update image")
            // scale down and compress the bitmap
            val scaled = StringUtils.scaleBitmap(result, 160, true)?.let {
                val bytes = StringUtils.compressToJpegBytes(it, 20 * 1024)
                if (it != result) {
                    it.recycle()
                }
                bytes
            }
            editor.setSmallImage(scaled)
            val largeScaled = StringUtils.scaleBitmap(result, 640, true)?.let {
                val bytes = StringUtils.compressToJpegBytes(it, 150 * 1024)
                if (it != result) {
                    it.recycle()
                }
                bytes
            }
            editor.setLargeImage(largeScaled)
            // True only when an avatar is present, so ProfilePictureEvent is sent only for saves
            // that include an image.
            notifyCw = true
        }
        // The callback updates state with postValue, which can be called from any thread.
        editor.save { saveResult ->
            if (saveResult == ProfileEditor.SaveResult.SUCCESS) {
                mutableEnabled.postValue(true)
                errorMessage.postValue("")
                sendSignOnInvite(notifyCw, displayName)
                if (RemoteConfig.getInstance().isNewUserNotificationEnabled()) {
                    environment.roster.show(displayName)
                }
            } else {
                // On failure the screen stays disabled, and connecting is still reset below.
                errorMessage.postValue(environment.fileSystem.getString("update_profile_error_save"))
            }
            connectingData.postValue(false)
        }
    }

    /**
     * Only logs analytics. The display-name event is always logged, and the picture event, with
     * the stored photoSource, only when notify is true.
     */
    private fun sendSignOnInvite(notify: Boolean, displayName: String) {
        val source = SignUpSource.FROM_SIGN_ON_LINK
        environment.httpClient.logEvent(DisplayNameAddedEvent(displayName, source, ChangeType.ADD))
        if (notify) {
            environment.httpClient.logEvent(ProfilePictureEvent(photoSource, false, source))
        }
    }

    fun onNameChanged(s: CharSequence) {
        // trimmedName follows this value through its map.
        nameInput.value = s.toString()
    }
}
