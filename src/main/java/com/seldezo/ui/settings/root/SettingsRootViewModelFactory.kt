/*
 * Creates a SettingsRootViewModel over a new DefaultSettingsRootEnvironment for whatever class is
 * requested, using an unchecked cast.
 */
package com.seldezo.ui.settings.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingsRootViewModelFactory() : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val environment = DefaultSettingsRootEnvironment()
        @Suppress("UNCHECKED_CAST")
        return SettingsRootViewModel(environment) as T
    }
}
