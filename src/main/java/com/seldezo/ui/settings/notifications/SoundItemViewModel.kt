/*
 * Presents one SoundOption as a list row. Construction runs getClient, which copies the option's
 * isSelected into enabled and its localized title into title, while loadData refreshes only the
 * title.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsViewModel

class SoundItemViewModel(
    environment: SettingsEnvironment,
    private val soundItem: SoundOption,
    lastItem: Boolean,
) : SettingsViewModel<SettingsEnvironment>(environment, false) {
    val title = MutableLiveData<String>()
    val enabled = MutableLiveData<Boolean>()
    /**
     * Fixed at construction: false only for the last row.
     */
    val showDivider: Boolean = !lastItem

    init {
        getClient()
    }

    override fun loadData() {
        title.value = getString(soundItem.soundLocalizationKey)
    }

    override fun getClient() {
        enabled.setIfChanged(soundItem.isSelected)
        title.value = getString(soundItem.soundLocalizationKey)
    }

    fun selectSound() {
        // The action sink returned by getAlertPlayer is what the sound option receives on selection.
        val data = environment.getAlertPlayer()
        soundItem.select(data)
    }
}
