/*
 * Submits, through a runner that must be a CallbackHandler, a task that passes the app config to
 * the notification sound store, only when storage permission is held or the device runs API 28 or
 * later.
 */
package com.seldezo.ui.settingsmodel

import android.os.Build
import app.device.TaskExecutor
import com.seldezo.core.Permissions
import com.seldezo.platform.App
import com.seldezo.platform.handler.CallbackHandler

object NotificationSettingsHelper {
@JvmStatic
fun updateNotificationSettings(runner: TaskExecutor) {
    val settings = SettingsEnvironmentImpl().notificationSettings
    if (Permissions.hasStoragePermission() || Build.VERSION.SDK_INT >= 28) {
        (runner as CallbackHandler).submit(Runnable { settings.setConfig(App.getConfig()) })
    }
}
}
