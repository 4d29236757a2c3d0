/*
 * Provides a ViewModelProvider factory that builds the appearance view model.
 */
package com.seldezo.ui.settings.appearance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppearanceViewModelFactory : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always returns an AppearanceViewModel with a new delegate.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AppearanceViewModel(AppearanceSettingsDelegate()) as T
    }
}
