/*
 * Works out whether a settings row is enabled or disabled from up to two bound setting entries.
 * Each bind call attaches one shared observer, and that observer reruns getClient whenever an
 * entry changes. getClient writes the two results into separate LiveData values that views
 * observe. onPause detaches the observer from both entries.
 */
package com.seldezo.ui.settings.notifications

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import settings.SettingEntry
import settings.SettingObserver
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsViewModel

abstract class ConfigurableSettingsItem<TSettingsEnvironment : SettingsEnvironment>(environment: TSettingsEnvironment) :
        SettingsViewModel<TSettingsEnvironment>(environment, false) {
    private var enabledEntry: SettingEntry<Boolean>? = null
    private var optionalEntry: SettingEntry<*>? = null
    private val changeListener: SettingObserver
    private val enabledState = MutableLiveData<Boolean>(true)
    private val disabledState = MutableLiveData<Boolean>(false)

    val enabledLiveData: LiveData<Boolean> = enabledState
    val disabledLiveData: LiveData<Boolean> = disabledState

    /**
     * The lambda recomputes both states, so any change in a bound entry updates enabledLiveData
     * and disabledLiveData.
     */
    init {
        changeListener = createObserver {
            getClient()
        }
    }

    /**
     * Detaches the shared observer from any earlier entry before attaching it to the new one, so
     * rebinding leaves only one entry being watched; returns this so binds can be chained.
     */
    fun bindEnabledEntry(configEntry: SettingEntry<Boolean>): ConfigurableSettingsItem<TSettingsEnvironment> {
        enabledEntry?.removeObserver(changeListener)
        configEntry.addObserver(changeListener)
        enabledEntry = configEntry

        return this
    }

    fun bindOptionalEntry(configEntry: SettingEntry<*>): ConfigurableSettingsItem<TSettingsEnvironment> {
        optionalEntry?.removeObserver(changeListener)
        configEntry.addObserver(changeListener)
        optionalEntry = configEntry

        return this
    }

    @CallSuper
    override fun getClient() {
        // A missing entry or a null value counts as enabled. For example, if the value is true but
        // optionalEntry.isLocal is true, the row is disabled and disabledState becomes true.
        val actualEnabledState = enabledEntry?.value != false && optionalEntry?.isLocal != true
        enabledState.setIfChanged(actualEnabledState)

        val actualDisabledState = optionalEntry?.isLocal == true
        disabledState.setIfChanged(actualDisabledState)
    }

    @CallSuper
    override fun onPause() {
        optionalEntry?.removeObserver(changeListener)
        enabledEntry?.removeObserver(changeListener)
    }
}
