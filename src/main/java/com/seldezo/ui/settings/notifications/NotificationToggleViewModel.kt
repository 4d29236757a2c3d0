package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import settings.SettingEntry

/**
 * A switch row bound to a boolean setting. enabledState is true while the setting is set locally
 * (locked), so the switch can't change it.
 */
class NotificationToggleViewModel(
    environment: SettingsEnvironment,
    private val setting: SettingEntry<Boolean>,
    private val titleKey: String
) : ConfigurableSettingsItem<SettingsEnvironment>(environment) {

    val titleText = MutableLiveData<String>()
    val checkedState = MutableLiveData<Boolean>()
    val enabledState = MutableLiveData<Boolean>()

    /** The switch's state; setting it stores the value. */
    var checked: Boolean
        get() = setting.value
        set(value) {
            setting.value = value
        }

    init {
        setting.addObserver(createObserver { getClient() })
        getClient()
    }

    override fun loadData() {
        setIfChanged(titleText, getString(titleKey))
    }

    override fun getClient() {
        super.getClient()
        loadData()
        setIfChanged(checkedState, setting.value)
        setIfChanged(enabledState, setting.isLocal)
    }
}
