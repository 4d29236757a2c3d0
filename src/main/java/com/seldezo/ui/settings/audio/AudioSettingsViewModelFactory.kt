/*
 * Builds an AudioSettingsViewModel over a new SettingsEnvironmentImpl, which satisfies that view
 * model's environment cast; modelClass is never consulted.
 */
package com.seldezo.ui.settings.audio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl

/**
 * A [ViewModelProvider.Factory] for [AudioSettingsViewModel].
 */
class AudioSettingsViewModelFactory() : ViewModelProvider.Factory {

    /**
     * @see ViewModelProvider.Factory.create
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AudioSettingsViewModel(SettingsEnvironmentImpl()) as T
    }
}
