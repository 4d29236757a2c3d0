/*
 * Builds a new SettingsHistoryModel on a fresh HistoryHost for every request and ignores
 * modelClass. The unchecked cast fits only that model or one of its supertypes.
 */
package com.seldezo.ui.settings.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

public class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SettingsHistoryModel(HistoryHost()) as T
    }
}
