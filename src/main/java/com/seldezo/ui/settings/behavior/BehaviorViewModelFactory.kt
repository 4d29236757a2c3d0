/*
 * Builds a BehaviorViewModel with a new SettingsBehaviorDelegate for any requested class,
 * unchecked-cast to T.
 */
package com.seldezo.ui.settings.behavior

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BehaviorViewModelFactory: ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        return BehaviorViewModel(SettingsBehaviorDelegate()) as T
    }
}
