package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import settings.SettingEntry
import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * A choice view model that writes the selected option to a [SettingEntry].
 */
class ChoiceSettingViewModel<T>(
    environment: SettingsEnvironment,
    private val options: Array<Pair<T, String>>,
    private val setting: SettingEntry<T>,
    private val titleLocalization: String,
    private val onSelected: ((T) -> Unit)?
) : ConfigurableSettingsItem<SettingsEnvironment>(environment) {

    /**
     * Provide the title to show on views.
     */
    val title = MutableLiveData<String>()

    /**
     * Provide the selected index
     */
    val selectedIndex = MutableLiveData<Int>()

    /**
     * All user-facing strings for the choices to show to the user.
     */
    val optionTitles = MutableLiveData<List<String>>()

    /**
     * Set the tapped position in the [selectedIndex]
     */
    fun selectOption(
        index: Int
    ) {
        // A first selection, made before selectedIndex has a value, counts as a change, so
        // onSelected still fires.
        val changed = selectedIndex.value?.let { current ->
            current != index
        } ?: true
        selectedIndex.setIfChanged(index)
        // An index outside options still lands in selectedIndex, but leaves the setting unchanged
        // and skips onSelected.
        val option = options.getOrNull(index)?.first ?: return
        setting.value = option

        if (changed) {
            onSelected?.invoke(option)
        }
    }

    init {
        bindOptionalEntry(setting)
        getClient()
    }

    override fun registerAnalytics() {
        super.registerAnalytics()
        // Re-reads the selection whenever the setting changes from elsewhere.
        setting.addObserver(createObserver {
            getClient()
        })
    }

    override fun loadData() {
        title.setIfChanged(getString(titleLocalization))
        optionTitles.value = options.map { (_, titleId) ->
            getString(titleId)
        }
    }

    override fun getClient() {
        super.getClient()
        loadData()

        var index = options.indexOfFirst { (optionValue, _) ->
            optionValue == setting.value
        }

        // If the current selection wasn't acceptable, fall back to the default.
        if (index < 0) {
            index = options.indexOfFirst { (optionValue, _) ->
                optionValue == setting.defaultValue
            }
        }

        // If neither the stored value nor the default is among the options, the first option is
        // shown. For example, index -1 becomes 0.
        selectedIndex.setIfChanged(index.coerceAtLeast(0))
    }

    override fun onCleared() {
        super.onCleared()
        setting.reset()
    }
}
