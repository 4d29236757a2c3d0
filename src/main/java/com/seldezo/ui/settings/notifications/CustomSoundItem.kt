/*
 * Builds the summary text for the custom-sound folder and runs a file-pick callback once storage
 * permission allows it. The folder path is fixed at construction and depends on the Android
 * version. The path is put into a localized template together with a formatted size. A failed
 * permission check is stored as a pending flag, so retryPendingAction can run the action later.
 */
package com.seldezo.ui.settings.notifications

import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.seldezo.platform.DeviceInfo
import com.seldezo.ui.ListViews
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsViewModel

class CustomSoundItem(environment: SettingsEnvironment, private val localizationKey: String, private val callback: ListViews.FilePickCallback) :
        SettingsViewModel<SettingsEnvironment>(environment, false) {

    /**
     * Set when a pick was refused by the permission check, and cleared by the single retry that
     * follows.
     */
    private var permissionPending = false

    val summaryLiveData = MutableLiveData<String>()
    val path:String
    init {
        // Below Android P a legacy path string is used. Otherwise %package% in the path template
        // is replaced with DeviceInfo.getPackageName2().
        @Suppress("DEPRECATION")
        val path = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) getString("options_alert_sounds_path_legacy")
        else {
            getString("options_alert_sounds_path").replace("%package%", DeviceInfo.getPackageName2())
        }

        this.path = path
    }

    /**
     * Comes after the path init block, so path is set before loadData reads it.
     */
    init {
        loadData()
    }

    /**
     * Fills %link% with the path and %size% with 1 * 1024 * 1024 = 1048576 bytes formatted by the
     * environment's strings. If getStrings returns null, %size% becomes an empty string.
     */
    override fun loadData() {
        summaryLiveData.setIfChanged(getString(localizationKey).replace("%link%", path)
                .replace("%size%", environment.getStrings()?.formatFileSize((1 * 1024 * 1024).toLong(), 0) ?: ""))
    }

    /**
     * If the check passes, the callback goes to the environment now. If not, it is left for
     * retryPendingAction.
     */
    fun performWithPermission(checkPermission: () -> Boolean) {
        if (checkPermission()) {
            environment.addCallback(callback)
        } else {
            permissionPending = true
        }
    }

    /**
     * Does nothing unless a pick was refused earlier. The flag is cleared first, so the callback
     * is added at most once for each refusal.
     */
    fun retryPendingAction() {
        if (!permissionPending) {
            return
        }

        permissionPending = false
        environment.addCallback(callback)
    }

    override fun getClient() {
        loadData()
    }
}
