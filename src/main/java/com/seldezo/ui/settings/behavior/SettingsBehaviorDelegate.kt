/*
 * Supplies the behavior settings callbacks. The battery and overlay checks read device and
 * permission state from platform helpers, and overlay requests go to the shared OverlayManager.
 * Every SettingsEnvironment member is forwarded to one private SettingsEnvironmentImpl.
 */
package com.seldezo.ui.settings.behavior

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.device.BatteryOptimization
import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.accounts.AccountList
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.OverlayPermissions
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.overlay.OverlayManager
import com.seldezo.ui.settings.notifications.SoundFileStore
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.viewmodel.EnvironmentListener

class SettingsBehaviorDelegate : BehaviorSettingsCallbacks, SettingsEnvironment {
    /**
     * Before Marshmallow this is always false; from Marshmallow on it is true only while the app's
     * battery use is not unrestricted.
     */
    override fun isBatteryOptimizationOn(): Boolean {
        return DeviceInfo.isAtLeastMarshmallow() && !BatteryOptimization.isUnrestrictedBattery(
            AppGlobals.getAppContext()
        )
    }

    /**
     * All three conditions must hold: the current user is an admin, the device runs Android 10 or
     * later, and overlay permission is missing. A null client makes the result false.
     */
    override fun isDrawOverlaysOff(): Boolean {
        return AppGlobals.getClient()?.isCurrentUserAdmin == true && DeviceInfo.isAndroid10OrLater() &&
                !OverlayPermissions.hasOverlayPermission(AppGlobals.getAppContext())
    }

    override fun requestDrawOverlays() {
        // With no active activity nothing happens; otherwise the overlay is hidden for that
        // activity.
        SeldezoActivity.getActive()?.let {
            OverlayManager.instance.hide(it)
        }
    }

    override fun canDrawOverlays(): Boolean {
        // Below Android Q this is always true; from Q on it depends only on whether the overlay
        // manager is active.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || OverlayManager.instance.isActive
    }

    /**
     * Created once per delegate; every forwarding member below uses this one instance, so
     * listeners, live data and disposal all act on the same environment.
     */
    private val delegate: SettingsEnvironment = SettingsEnvironmentImpl()
    override fun unregisterListeners() = delegate.unregisterListeners()
    override fun addListener(events: EnvironmentListener) = delegate.addListener(events)
    override fun <T : Any?> createLiveData(key: String, initial: T): MutableLiveData<T> =
        delegate.createLiveData(key, initial)
    override fun dispose() = delegate.dispose()
    override val notificationSettings: SoundFileStore get() = delegate.notificationSettings
    override fun <T : Any?> getLiveData(key: String): MutableLiveData<T>? = delegate.getLiveData<T>(key)
    override val client: ConfigStore get() = delegate.client
    override fun getUiRunner(): TaskExecutor = delegate.getUiRunner()
    override fun addCallback(callback: ListViews.FilePickCallback) = delegate.addCallback(callback)
    override val analytics: Analytics get() = delegate.analytics
    override fun getStrings(): Strings? = delegate.getStrings()
    override fun getAlertPlayer(): ActionSink = delegate.getAlertPlayer()
    override val account: AccountList? get() = delegate.account
    override fun getSettings(): LogWriter? = delegate.getSettings()
    override val packageName: String get() = delegate.packageName
    override fun addEventListener(events: ScreenListener) = delegate.addEventListener(events)
}
