/*
 * Supplies the history settings screen with storage state, history data, a retention enforcer,
 * listener registration, a clear-all operation with a completion callback, and release.
 */
package com.seldezo.ui.settings.history

import app.history.HistoryManager
import app.history.RetentionEnforcer
import com.seldezo.ui.settingsmodel.SettingsEnvironment

interface HistoryEnvironment : SettingsEnvironment {
    val storageState: StorageState
    val storageInfo: HistoryManager?

    val isHistoryAllowed: Boolean

    fun getRetentionEnforcer(): RetentionEnforcer?

    fun addSettingsListener(listener: (RetentionEnforcer?) -> Unit)

    fun clearAllHistory(onComplete: () -> Unit)

    fun release()
}
