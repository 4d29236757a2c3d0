/*
 * Supplies SoundListViewModel instances built from a label, a key and one SettingsEnvironmentImpl
 * per factory.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl

class SoundViewModelFactory(
    private val label: String?,
    private val key: String?
) : ViewModelProvider.Factory {

    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SoundListViewModel(environment, label, key!!) as T

    private val environment = SettingsEnvironmentImpl()
}
