package com.seldezo.ui.settingsmodel

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsChangeLogger
import com.seldezo.ui.viewmodel.BaseViewModel

/**
 * Base for settings screens. It binds each LiveData to a SettingEntry in both directions.
 */
abstract class SettingsViewModel<TSettingsEnvironment : SettingsEnvironment>(
    environment: TSettingsEnvironment,
    private val trackAnalytics: Boolean
) : BaseViewModel<TSettingsEnvironment>(environment) {

    private class LiveDataObserver<TLiveData, TConfigEntry>(
        private val convert: (TLiveData) -> TConfigEntry,
        private val configEntry: SettingEntry<TConfigEntry>

    ) : Observer<TLiveData> {

        override fun onChanged(liveData: TLiveData) {
            val value = convert(liveData)
            // Local entries are never written from the UI. A value equal to the server value needs
            // no stored value of its own: the stored one is dropped (refresh removes it).
            if (!configEntry.isLocal) {
                if (configEntry.serverValue != value) configEntry.value = value else configEntry.refresh()
            }
        }
    }

    private val analytics = SettingsChangeLogger(
        environment.analytics,
        emptyList()
    )

    abstract fun loadData()

    abstract fun getClient()

    @CallSuper
    open fun registerAnalytics() {
        if (!trackAnalytics) {
            return
        }

        // The object added here must be the one unregisterAnalytics removes, so getAnalytics
        // should return a stable instance.
        environment.client.addListener(getAnalytics())
    }

    @CallSuper
    open fun unregisterAnalytics() {
        if (!trackAnalytics) {
            return
        }

        environment.client.removeListener(getAnalytics())
    }

    protected open fun getAnalytics() = analytics

    protected fun <TLiveData> bindConfig(
        value: MutableLiveData<TLiveData>,
        valueOverridden: MutableLiveData<Boolean>?,
        configEntry: SettingEntry<TLiveData>

    ) {
        // The default converter reads the entry's current value.
        bindConfigWithConverter(value, valueOverridden, configEntry) { it.value }
    }

    protected fun <TLiveData, TConfigEntry> bindConfigWithConverter(
        value: MutableLiveData<TLiveData>,
        valueOverridden: MutableLiveData<Boolean>?,
        configEntry: SettingEntry<TConfigEntry>,
        convertConfigEntry: (SettingEntry<TConfigEntry>) -> TLiveData?

    ) {
        // MutableLiveData notifies on every set, so the flag is written only when it differs from
        // isLocal.
        if (valueOverridden != null) {
            val current = valueOverridden.value
            if (current != configEntry.isLocal) {
                valueOverridden.value = configEntry.isLocal
            }
        }

        val converted = convertConfigEntry(configEntry)
        value.setIfChanged(converted)
    }

    protected fun <TLiveData> observeConfig(
        liveData: LiveData<TLiveData>,
        configEntry: SettingEntry<TLiveData>
    ) {
        observeConfigWithConverter(liveData, configEntry) { it }
    }

    protected fun <TLiveData, TConfigEntry> observeConfigWithConverter(
        liveData: LiveData<TLiveData>,
        configEntry: SettingEntry<TConfigEntry>,
        convertLiveData: (TLiveData) -> TConfigEntry
    ) {
        // The observer is removed when lifecycleOwner is destroyed. A value already set is
        // delivered once the owner is active and can be written then.
        liveData.observe(lifecycleOwner, LiveDataObserver(convertLiveData, configEntry))
    }

    /** The text of a language key, or "" when there is none. */
    protected fun localize(key: String): String = getString(key)

    protected fun <T> updateValue(value: MutableLiveData<T>, newValue: T) = setIfChanged(value, newValue)

    /** Shows the entry's value; the control is enabled while the entry is not set locally. */
    protected fun <T> updateSwitch(value: MutableLiveData<T>, enabled: MutableLiveData<Boolean>, configEntry: SettingEntry<T>) {
        setIfChanged(enabled, !configEntry.isLocal)
        setIfChanged(value, configEntry.value)
    }

    /** Shows the entry as a list position; the list is enabled while the entry is not set locally. */
    protected fun <T> updateSelection(
        selection: MutableLiveData<Int>,
        enabled: MutableLiveData<Boolean>,
        configEntry: SettingEntry<T>,
        toIndex: (SettingEntry<T>) -> Int
    ) {
        setIfChanged(enabled, !configEntry.isLocal)
        setIfChanged(selection, toIndex(configEntry))
    }

    /** Writes what the user switches to the entry. */
    protected fun <T> bindSwitch(value: LiveData<T>, configEntry: SettingEntry<T>) = observeConfig(value, configEntry)

    /** Writes the value of the position the user picks to the entry. */
    protected fun <T> bindSelection(selection: LiveData<Int>, configEntry: SettingEntry<T>, toValue: (Int) -> T) =
        observeConfigWithConverter(selection, configEntry, toValue)

    override fun onCleared() {
        super.onCleared()
        // Removes the event listeners the environment registered for this screen.
        environment.unregisterListeners()
    }

    override fun onBackground() {
        getClient()
    }

    override fun onForeground() {
        // Values are reloaded each time the screen returns to the foreground.
        loadData()
    }

    open fun onPause() {
    }

    open fun onResume() {
    }

    protected fun createObserver(observer: () -> Unit): SettingObserver {
        return object : SettingObserver {
            override fun onChanged() {
                // The observer always runs on the environment's executor, not on the thread that
                // reported the change.
                environment.getUiRunner().submit { observer() }
            }
        }
    }
}
