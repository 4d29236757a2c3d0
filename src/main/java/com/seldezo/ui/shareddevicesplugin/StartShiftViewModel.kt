/*
 * Keeps the start-shift form state in pairs of private MutableLiveData and read-only LiveData,
 * seeded in the init block from the environment's strings, the account and the client's online
 * status. The error flag, validated name and button text are mapped from those sources and follow
 * them. startShift marks the form as connecting and turns the trimmed user name and the avatar
 * into a ShiftRecord with two JPEG sizes, which it passes to ShiftManagerImpl.applyShift. The
 * results of that call and of observeState both go through handleState, which updates connecting,
 * the error text and the inherited visible and enabled values.
 */
package com.seldezo.ui.shareddevicesplugin

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.ImageUtils
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInMenuItem
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.ui.shifts.ShiftManager
import com.seldezo.ui.shifts.ShiftRecord
import com.seldezo.ui.shifts.ShiftManagerImpl
import com.seldezo.ui.emergency.EmergencyController
import com.seldezo.platform.App
import com.seldezo.platform.AppGlobals

/**
 * Backs the start-shift screen. It exposes nickname, avatar and connection state as LiveData and
 * starts a shift through ShiftManagerImpl.
 */
class StartShiftViewModel(environment: PlugInEnvironment, parameters: Bundle?) : PlugInViewModel(environment, parameters) {
    private val mutableAvatar = MutableLiveData<Bitmap?>()
    private val mutableConnecting = MutableLiveData<Boolean?>()
    private val mutableAccountName = MutableLiveData<String?>()
    private val mutableUserName = MutableLiveData<String?>()
    private val mutableNameHint = MutableLiveData<String?>()
    private val mutableUserError = MutableLiveData<CharSequence?>()
    private val mutableOnline = MutableLiveData<Boolean?>()
    private val mutableTip = MutableLiveData<String?>()
    private val tip: LiveData<String?> = mutableTip
    private val userError: LiveData<CharSequence?> = mutableUserError
    private val nameHint: LiveData<String?> = mutableNameHint
    private val userName: LiveData<String?> = mutableUserName
    private val accountName: LiveData<String?> = mutableAccountName
    private val connecting: LiveData<Boolean?> = mutableConnecting
    private val online: LiveData<Boolean?> = mutableOnline
    private val avatar: LiveData<Bitmap?> = mutableAvatar
    /** The app's theme; the profile picture is drawn for it. */
    val lightTheme: LiveData<Boolean?> = MutableLiveData(App.getConfig().getLightTheme().value)
    /**
     * Null error text maps to null, and the empty string set in init or by handleState maps to
     * false.
     */
    private val hasUserError: LiveData<Boolean?> = userError.map(
        fun(input: CharSequence?): Boolean? {
                return input?.isNotEmpty()
            })
    /**
     * Rejected names map to the empty string rather than null, so observers still get a value.
     */
    private val validUserName: LiveData<String?> = userName.map(
            fun(input: String?): String? {
                val pattern: String = input.toString()
                if (!ShiftManagerImpl.isNameValid(pattern)) {
                    return ""
                }
                return input
            })
    /**
     * Only true shows the connecting text; false and null both show the start label.
     */
    private val buttonText: LiveData<String?> = connecting.map(
        fun(input: Boolean?): String? {
            if (input != true) {
                return environment.fileSystem.getString("button_start")
            }
            return environment.fileSystem.getString("status_channel_connecting")
        })
    private var reconnectAllowed = false
    private var featureEnabled = false

    init {
        this.mutableTitle.setValue(environment.fileSystem.getString("start_shift_title"))
        this.mutableTip.setValue(environment.fileSystem.getString("start_shift_name_tip"))
        this.mutableUserError.setValue("")
        this.mutableNameHint.setValue(environment.fileSystem.getString("start_shift_name_hint"))
        this.mutableUserName.setValue("")
        val account = environment.account
        this.mutableAccountName.setValue(account?.username)
        this.mutableAvatar.setValue(null as Bitmap?)
        this.mutableEnabled.setValue(false)
        this.mutableConnecting.setValue(false)
        // Online only when a client exists and reports isOnline; a missing client counts as
        // offline.
        this.mutableOnline.setValue(AppGlobals.getClient()?.isOnline() == true)
        // The support intent is set and then cleared at once, so observers active at that moment
        // see it once and later observers only get null.
        val menuItem: PlugInMenuItem = PlugInMenuItem(R.id.menu_support, "ic_help", IconStyle.APPBAR, object :
            Function0<Boolean> {
            override fun invoke(): Boolean {
                mutableIntent.setValue(environment.navigator.supportIntent())
                mutableIntent.setValue(null)
                return true
            }
        })
        this.mutableItems.setValue(listOf(menuItem))
        featureEnabled = true
        // Both flags are read once here; the config value replaces the true set just above, and
        // the !! requires that value to be non-null.
        reconnectAllowed = ShiftManagerImpl.isActive()
        featureEnabled = AppGlobals.getConfig().getProfileImagesEnabled().value!!
    }

    val isFeatureEnabled: Boolean
        get() {
            return featureEnabled
        }

    fun getAvatar(): LiveData<Bitmap?> {
        return avatar
    }

    fun getUserError(): LiveData<CharSequence?> {
        return userError
    }

    fun getNameHint(): LiveData<String?> {
        return nameHint
    }

    fun getUserName(): LiveData<String?> {
        return userName
    }

    fun getAccountName(): LiveData<String?> {
        return accountName
    }

    fun getConnecting(): LiveData<Boolean?> {
        return connecting
    }

    fun getTip(): LiveData<String?> {
        return tip
    }

    val isSupported: Boolean
        get() {
            return true
        }


    val isReconnectAllowed: Boolean
        get() = reconnectAllowed


    /**
     * Asks ShiftManagerImpl for the current state and applies it through the same handleState path
     * as startShift.
     */
    fun observeState() {
        ShiftManagerImpl.requestCurrent(object : Function1<ShiftManager.Result2, Unit> {
            override fun invoke(result: ShiftManager.Result2) {
                handleState(result)
            }
        })
    }

    fun getValidUserName(): LiveData<String?> {
        return validUserName
    }

    fun getButtonText(): LiveData<String?> {
        return buttonText
    }

    fun getOnline(): LiveData<Boolean?> {
        return online
    }

    fun getHasUserError(): LiveData<Boolean?> {
        return hasUserError
    }


    /**
     * connecting becomes true before any work, so buttonText shows the connecting label while the
     * images are encoded and the request runs; handleState sets it back to false on Cancelled,
     * Error or ReconnectNeeded.
     */
    fun startShift() {
        this.mutableConnecting
            .setValue(java.lang.Boolean.TRUE)
        val nickname: String = this.mutableUserName.getValue().toString().trim()
        val avatarBitmap = this.mutableAvatar.getValue()

        // The thumbnail is scaled with 160 and compressed with 20 * 1024 = 20480; the large icon
        // below uses 640 and 150 * 1024 = 153600.
        val thumbBitmap = ImageUtils.scaleBitmap(avatarBitmap, 160, true)
        val thumb = if (thumbBitmap != null) {
            val bytes = ImageUtils.compressToJpegBytes(thumbBitmap, 20 * 1024)
            // A scaled copy is recycled once encoded, but when scaleBitmap returned the avatar
            // itself it is left alone, because mutableAvatar still holds it.
            if (thumbBitmap != avatarBitmap) {
                thumbBitmap.recycle()
            }
            bytes
        } else null

        val hdBitmap = ImageUtils.scaleBitmap(avatarBitmap, 640, true)
        val hd = if (hdBitmap != null) {
            val bytes = ImageUtils.compressToJpegBytes(hdBitmap, 150 * 1024)
            if (hdBitmap != avatarBitmap) {
                hdBitmap.recycle()
            }
            bytes
        } else null
        // When scaleBitmap gives null, the matching icon field is null.
        val record = ShiftRecord(
            displayName = nickname,
            iconSmall = thumb,
            iconLarge = hd
        )

        ShiftManagerImpl.applyShift(record, object : Function1<ShiftManager.Result2, Unit> {
            override fun invoke(result: ShiftManager.Result2) {
                handleState(result)
            }
        })
    }

    /**
     * postValue may be called from any thread; the new avatar is applied on the main thread later.
     */
    fun setAvatar(avatar: Bitmap?) {
        this.mutableAvatar.postValue(avatar)
    }

    /**
     * setValue must run on the main thread; validUserName recomputes from this value for its
     * observers.
     */
    fun setUserName(userName: CharSequence) {
        this.mutableUserName.setValue(userName.toString())
    }

    /** The screen's emergency button: held, it starts an emergency after the press delay. */
    fun onEmergencyDown() {
        EmergencyController.instance.press()
    }

    /**
     * Paired with onEmergencyDown, this releases the controller's press.
     */
    fun onEmergencyUp() {
        EmergencyController.instance.release()
    }

    /**
     * Success makes the screen visible and enabled but leaves connecting unchanged. Cancelled and
     * ReconnectNeeded clear the error and stop connecting, Pending keeps connecting and clears the
     * error, and Error stops connecting and shows the message for its code, keeping the previous
     * text when none is found. Any other result changes nothing.
     */
    private fun handleState(result: ShiftManager.Result2) {
        if (result == ShiftManager.Result2.Success) {
            mutableVisible.setValue(java.lang.Boolean.valueOf(true) as Boolean?)
            mutableEnabled.setValue(java.lang.Boolean.valueOf(true) as Boolean?)
            return
        }
        if (result == ShiftManager.Result2.Cancelled) {
            mutableUserError.setValue("")
            mutableConnecting.setValue(java.lang.Boolean.valueOf(false) as Boolean?)
            return
        }
        if (result == ShiftManager.Result2.Pending) {
            mutableConnecting.setValue(java.lang.Boolean.valueOf(true) as Boolean?)
            mutableUserError.setValue("")
            return
        }
        if (result is ShiftManager.Result2.Error) {
            val error: CharSequence? = environment.fileSystem.getErrorMessage(result.code, null)
            if (error != null) {
                mutableUserError.setValue(error)
            }
            mutableConnecting.setValue(java.lang.Boolean.valueOf(false) as Boolean?)
        } else if (result is ShiftManager.Result2.ReconnectNeeded) {
            environment.logger
                .log("(StartShiftViewModel) startshift: reconnect = " + result.delaySeconds)
            mutableUserError.setValue("")
            mutableConnecting.setValue(java.lang.Boolean.valueOf(false) as Boolean?)
        }
    }
}
