/*
 * Provides the localized title for a reset button and, when pressed, calls refresh on the given
 * string setting. If the setting is null, the button does nothing.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import settings.SettingEntry
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsViewModel

class ResetToDefaultItem(
        environment: SettingsEnvironment,
        private val setting: SettingEntry<String>?) :
        SettingsViewModel<SettingsEnvironment>(environment, false) {

    val titleLiveData = MutableLiveData<String>()

    /**
     * Fills titleLiveData at construction, so a holder bound right away can read its value.
     */
    init {
        getClient()
    }

    override fun loadData() {
        titleLiveData.setIfChanged(getString("options_alerts_reset_to_default"))
    }

    fun reset() {
        setting?.refresh()
    }

    override fun getClient() {
        titleLiveData.setIfChanged(getString("options_alerts_reset_to_default"))
    }

}
