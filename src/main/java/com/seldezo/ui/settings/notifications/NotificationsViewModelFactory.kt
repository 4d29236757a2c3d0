/*
 * Builds a NotificationSettingsViewModel whatever class is requested, pairing a fresh
 * SettingsEnvironmentImpl with the supplied launchDetail callback.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl

class NotificationsViewModelFactory(
    private val launchDetail: (String, String) -> Unit,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val environment = SettingsEnvironmentImpl()
        // The cast is unchecked because every request gets this one model type.
        @Suppress("UNCHECKED_CAST")
        return NotificationSettingsViewModel(environment, launchDetail) as T
    }
}
