package com.seldezo.ui.shifts

import androidx.annotation.MainThread
import app.cache.UserInfo
import app.device.Clock
import app.roster.Contact
import com.seldezo.client.core.analytics.AppEvent
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.ui.shareddevicesplugin.SharedDevicesPlugIn
import com.seldezo.ui.shareddevicesplugin.SharedDevicesPlugInHandler
import settings.SettingEntry

/**
 * Shifts on a shared device. A worker starts a shift by giving the shared account a display name
 * and, optionally, a picture; ending the shift clears both for the next worker. Whether a shift
 * is on, and when it started, is kept in the account's session store so it survives restarts.
 * Every result reaches its callback on the UI runner.
 */
class ShiftController(private val environment: ShiftEnvironment) {
    private var requestInProgress = false
    private var started = false

    /** The account's own shared-device setting ("enableSharedDeviceAccounts"). */
    val enabledFlag: SettingEntry<Boolean>
        get() = environment.accounts.removeOnExitSetting()

    /** The network's shared-device switch. */
    val enabledFlow: SettingEntry<Boolean>
        get() = environment.settings.getEnableSharedDeviceAccounts()

    val status: ShiftEnvironment
        get() = environment

    /** Shift length in ms; 0 when shifts never time out (the network's shift timeout is off). */
    val timeout: Long
        get() = if (environment.settings.getShiftTimeoutEnabled().value) environment.settings.getShiftTimeoutSeconds().value * 1000L else 0L

    /**
     * When the current shift started (0 without one). Messages older than that belong to the
     * previous worker (ShiftMessageRestriction).
     */
    val reconnectDelay: Long
        get() = environment.accountProfile?.getLong(KEY_START, 0L) ?: 0L

    /** A shift is on. */
    fun isPending(): Boolean = environment.accountProfile?.getBoolean(KEY_ACTIVE, false) == true

    /** Shifts are enabled for this account and one is on. */
    fun isActive(): Boolean = enabledFlag.value && isPending()

    /** Any name passes unless the network requires one; then it must not be blank. */
    fun isNameValid(name: CharSequence): Boolean =
        !environment.settings.getRequireNameToStartShift().value || name.isNotBlank()

    @MainThread
    fun start() {
        started = true
        checkTimeout()
    }

    @MainThread
    fun stop() {
        started = false
    }

    /**
     * The state a start-shift screen should show now: Pending while a request runs, Success when a
     * shift is on, ReconnectNeeded while offline, Cancelled otherwise.
     */
    @MainThread
    fun requestShift(onResult: (ShiftManager.Result2) -> Unit): ShiftManager.Result2 {
        val result = when {
            requestInProgress -> ShiftManager.Result2.Pending
            isPending() -> ShiftManager.Result2.Success
            !environment.isOnline -> ShiftManager.Result2.ReconnectNeeded(reconnectSeconds())
            else -> ShiftManager.Result2.Cancelled
        }
        onResult(result)
        return result
    }

    @MainThread
    fun requestCurrent(onResult: (ShiftManager.Result2) -> Unit) {
        requestShift(onResult)
    }

    /** Starts a shift: the account's profile gets the shift's name and pictures. */
    @MainThread
    fun applyShift(shift: ShiftRecord, onResult: (ShiftManager.Result2) -> Unit) {
        if (requestInProgress) {
            onResult(ShiftManager.Result2.Pending)
            return
        }
        if (!environment.isOnline) {
            onResult(ShiftManager.Result2.ReconnectNeeded(reconnectSeconds()))
            return
        }
        requestInProgress = true
        onResult(ShiftManager.Result2.Pending)
        saveProfile(shift.displayName, shift.iconLarge, shift.iconSmall, !shift.hasIcons()) { saved ->
            requestInProgress = false
            if (saved) {
                setShift(true)
                logShiftEvent("shift_started", null)
                onResult(ShiftManager.Result2.Success)
                checkTimeout()
            } else {
                onResult(ShiftManager.Result2.Error(ERROR_UNKNOWN))
            }
        }
    }

    /**
     * Ends the shift: the name and pictures are cleared and the end is reported with what
     * triggered it. onResult gets Success, or Error when the profile could not be saved.
     */
    @MainThread
    fun trackAnalytics(trigger: AppEvent.ActivationTrigger, onResult: ((ShiftManager.Result2) -> Unit)?) {
        if (!isPending()) {
            onResult?.invoke(ShiftManager.Result2.Success)
            return
        }
        saveProfile("", null, null, true) { saved ->
            if (saved) {
                setShift(false)
                logShiftEvent("shift_ended", trigger)
                onResult?.invoke(ShiftManager.Result2.Success)
            } else {
                onResult?.invoke(ShiftManager.Result2.Error(ERROR_UNKNOWN))
            }
        }
    }

    /** Forgets the shift without telling the server, as after a device restart. */
    fun reset() {
        requestInProgress = false
        setShift(false)
    }

    /** Keeps the name the contact had before its profile name was cleared. */
    fun updateContactName(contact: Contact, lastKnownDisplayName: String) {
        contact.setAlias(lastKnownDisplayName)
        environment.refreshUi()
    }

    private fun saveProfile(name: String, large: ByteArray?, small: ByteArray?, deletePicture: Boolean, done: (Boolean) -> Unit) {
        val profile = UserInfo()
        profile.setName(environment.userName)
        profile.setDescription(name)
        environment.photoUploader.saveProfile(profile, large, small, deletePicture, CallbackListener { saved ->
            environment.scheduler.post(Runnable { done(saved) })
        })
    }

    private fun setShift(active: Boolean) {
        val store = environment.accountProfile ?: return
        store.putBoolean(KEY_ACTIVE, active)
        store.putLong(KEY_START, if (active) Clock.getBaseTime() else 0L)
    }

    private fun logShiftEvent(name: String, trigger: AppEvent.ActivationTrigger?) {
        val event = InternalEvent(name)
        if (trigger != null) {
            event.putProperty2("method", trigger.value)
        }
        environment.notifier.logEvent(AppEvent(event))
    }

    /**
     * A timed-out shift ends on its own and, as the plug-in's other ends do, leaves the start-shift
     * screen for the next worker; otherwise the check runs again when it would expire.
     */
    private fun checkTimeout() {
        val length = timeout
        if (!started || length <= 0L || !isPending()) {
            return
        }
        val left = reconnectDelay + length - Clock.getBaseTime()
        if (left <= 0L) {
            trackAnalytics(AppEvent.ActivationTrigger.AUTOMATIC) {
                SharedDevicesPlugInHandler.runWhenAttached { SharedDevicesPlugIn.startShiftIfNeeded(it) }
            }
        } else {
            environment.scheduler.postDelayed(Runnable { checkTimeout() }, minOf(left, Int.MAX_VALUE.toLong()).toInt())
        }
    }

    private fun reconnectSeconds(): Int = environment.settings.getReconnectDelay().value

    private companion object {
        const val KEY_ACTIVE = "shiftActive"
        const val KEY_START = "shiftStartTime"

        /** LocaleManager.getErrorMessage shows "error_unknown" for a code it does not list. */
        const val ERROR_UNKNOWN = 1000
    }
}
