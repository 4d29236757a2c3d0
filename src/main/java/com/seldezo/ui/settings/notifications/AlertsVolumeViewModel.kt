package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * The alerts volume row: a seek bar from 0 to 100 percent bound to the alertsVolume setting.
 * seekEnabled is true while the setting is set locally (locked), so the bar can't change it.
 */
class AlertsVolumeViewModel(
    environment: SettingsEnvironment
) : ConfigurableSettingsItem<SettingsEnvironment>(environment) {

    private val setting = environment.client.getAlertsVolume()

    val maxVolume = 100
    val titleText = MutableLiveData<String>()
    val valueText = MutableLiveData<String>()
    val progress = MutableLiveData<Int>()
    val seekEnabled = MutableLiveData<Boolean>()

    init {
        setting.addObserver(createObserver { getClient() })
        getClient()
    }

    /** Stores the seek bar's position unless the setting is locked. */
    fun setPosition(position: Int) {
        if (!setting.isLocal && setting.value != position) {
            setting.value = position
        }
        setIfChanged(valueText, "$position%")
    }

    override fun loadData() {
        setIfChanged(titleText, getString("options_alerts_volume"))
    }

    override fun getClient() {
        super.getClient()
        loadData()
        setIfChanged(progress, setting.value)
        setIfChanged(valueText, "${setting.value}%")
        setIfChanged(seekEnabled, setting.isLocal)
    }
}
