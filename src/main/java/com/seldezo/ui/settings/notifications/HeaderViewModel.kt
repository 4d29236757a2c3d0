package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * A section title row of the alert settings lists.
 */
class HeaderViewModel(
    environment: SettingsEnvironment,
    private val titleKey: String
) : ConfigurableSettingsItem<SettingsEnvironment>(environment) {

    val title = MutableLiveData<String?>()

    init {
        loadData()
    }

    override fun loadData() {
        setIfChanged(title, getString(titleKey))
    }
}
