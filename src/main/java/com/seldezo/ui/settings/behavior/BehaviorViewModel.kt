/*
 * Drives the behavior settings screen by pairing eleven SettingEntry objects from
 * environment.client with LiveData: a writable MutableLiveData that the screen edits, plus
 * read-only LiveData for titles, enabled flags and visibility. Construction first fills everything
 * through getClient, which loads localized labels through loadData and then each entry's current
 * state. It then registers an observer on each entry and binds each editable LiveData back to its
 * entry. The activate mode is a string setting shown as a list index, converted through the order
 * of ACTIVATE_OPTIONS. The show-on-incoming and push switches are refreshed in pairs, permission
 * flags for battery optimization and overlay drawing are re-read on resume, and onCleared resets
 * every entry.
 */
package com.seldezo.ui.settings.behavior

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsViewModel
import settings.SettingEntry

/**
 * The environment supplies the client whose getters produce the setting entries, and the overlay
 * and battery-optimization checks used below.
 */
class BehaviorViewModel(
    environment: BehaviorSettingsCallbacks
): SettingsViewModel<BehaviorSettingsCallbacks>(environment, true) {
    /**
     * Array position is the index the selector uses: loadData maps labels in this order, and
     * indexOfActivateOption and activateOptionValue convert by the same position, so reordering
     * changes which stored value a saved index means.
     */
    companion object {
        // Stored setting value paired with the key of its localized label
        private val ACTIVATE_OPTIONS = arrayOf(
            "background" to "options_activate_background",
            "always" to "options_activate_always",
            "never" to "options_activate_never",
        )
    }

    /**
     * Each entry is fetched once here and held for the ViewModel's lifetime; each one gets an
     * observer in init and a reset call in onCleared.
     */
    private val runOnStartupEntry: SettingEntry<Boolean> = environment.client.getAutostart()
    private val activateModeEntry: SettingEntry<String> = environment.client.getFileActivateIncoming()
    private val showOnIncomingEntry: SettingEntry<Boolean> = environment.client.getShowOnIncoming()
    private val showOnIncomingDisplayOnEntry: SettingEntry<Boolean> = environment.client.getShowOnIncomingDisplayOn()
    private val autoBusyEntry: SettingEntry<Boolean> = environment.client.getAutoBusy()
    private val autoAvailableEntry: SettingEntry<Boolean> = environment.client.getAutoAvailable()
    private val saveCameraPhotosEntry: SettingEntry<Boolean> = environment.client.getSaveCameraPhotos()
    private val useSystemCameraEntry: SettingEntry<Boolean> = environment.client.getUseSystemCamera()
    private val enablePushEntry: SettingEntry<Boolean> = environment.client.getEnablePush()
    private val pushAudioEntry: SettingEntry<Boolean> = environment.client.getStartOnAudioPush()
    private val alwaysOnEntry: SettingEntry<Boolean> = environment.client.getAlwaysOn()

    /**
     * Underscore-prefixed fields are private, so only this class writes them; the public
     * properties below expose them as read-only LiveData.
     */
    private val _title = MutableLiveData<String>()
    private val _runOnStartupTitle = MutableLiveData<String>()
    private val _runOnStartupEnabled = MutableLiveData<Boolean>()
    private val _activateTitle = MutableLiveData<String>()
    private val _activateOptions = MutableLiveData<List<String>>()
    private val _activateEnabled = MutableLiveData<Boolean>()
    private val _showOnIncomingTitle = MutableLiveData<String>()
    private val _showOnIncomingEnabled = MutableLiveData<Boolean>()
    private val _showOnIncomingDisplayOnVisible = MutableLiveData<Boolean>()
    private val _showOnIncomingDisplayOnTitle = MutableLiveData<String>()
    private val _showOnIncomingDisplayOnEnabled = MutableLiveData<Boolean>()
    private val _autoBusyTitle = MutableLiveData<String>()
    private val _autoBusyEnabled = MutableLiveData<Boolean>()
    private val _autoAvailableTitle = MutableLiveData<String>()
    private val _autoAvailableEnabled = MutableLiveData<Boolean>()
    private val _saveCameraPhotosTitle = MutableLiveData<String>()
    private val _saveCameraPhotosEnabled = MutableLiveData<Boolean>()
    private val _useSystemCameraTitle = MutableLiveData<String>()
    private val _useSystemCameraEnabled = MutableLiveData<Boolean>()
    private val _pushTitle = MutableLiveData<String>()
    private val _enablePushTitle = MutableLiveData<String>()
    private val _enablePushEnabled = MutableLiveData<Boolean>()
    private val _pushAudioTitle = MutableLiveData<String>()
    private val _pushAudioEnabled = MutableLiveData<Boolean>()
    private val _pushAudioVisible = MutableLiveData<Boolean>()
    private val _backgroundTitle = MutableLiveData<String>()
    private val _batteryOptimizationOnVisible = MutableLiveData<Boolean>()
    private val _batteryOptimizationOnText = MutableLiveData<String>()
    private val _batteryOptimizationDisableText = MutableLiveData<String>()
    private val _drawOverlaysOffVisible = MutableLiveData<Boolean>()
    private val _drawOverlaysOffText = MutableLiveData<String>()
    private val _drawOverlaysEnableText = MutableLiveData<String>()
    private val _alwaysOnTitle = MutableLiveData<String>()
    private val _alwaysOnEnabled = MutableLiveData<Boolean>()

    val title: LiveData<String> = _title
    val runOnStartupTitle: LiveData<String> = _runOnStartupTitle
    /**
     * Properties typed as MutableLiveData, unlike their neighbors, stay writable so the screen can
     * change them; init passes each one to bindSwitch or bindSelection together with its entry.
     */
    val runOnStartup = MutableLiveData<Boolean>()
    val runOnStartupEnabled: LiveData<Boolean> = _runOnStartupEnabled
    val activateTitle: LiveData<String> = _activateTitle
    val activateOptions: LiveData<List<String>> = _activateOptions
    val activateEnabled: LiveData<Boolean> = _activateEnabled
    /**
     * Holds a position in ACTIVATE_OPTIONS rather than the stored string; the index lambda given
     * to updateSelection yields -1 when the stored value matches no option.
     */
    val activateSelection = MutableLiveData<Int>()
    val showOnIncomingTitle: LiveData<String> = _showOnIncomingTitle
    val showOnIncoming = MutableLiveData<Boolean>()
    val showOnIncomingEnabled: LiveData<Boolean> = _showOnIncomingEnabled
    val showOnIncomingDisplayOnVisible: LiveData<Boolean> = _showOnIncomingDisplayOnVisible
    val showOnIncomingDisplayOnTitle: LiveData<String> = _showOnIncomingDisplayOnTitle
    val showOnIncomingDisplayOn = MutableLiveData<Boolean>()
    val showOnIncomingDisplayOnEnabled: LiveData<Boolean> = _showOnIncomingDisplayOnEnabled
    val autoBusyTitle: LiveData<String> = _autoBusyTitle
    val autoBusy = MutableLiveData<Boolean>()
    val autoBusyEnabled: LiveData<Boolean> = _autoBusyEnabled
    val autoAvailableTitle: LiveData<String> = _autoAvailableTitle
    val autoAvailable = MutableLiveData<Boolean>()
    val autoAvailableEnabled: LiveData<Boolean> = _autoAvailableEnabled
    val saveCameraPhotosTitle: LiveData<String> = _saveCameraPhotosTitle
    val saveCameraPhotos = MutableLiveData<Boolean>()
    val saveCameraPhotosEnabled: LiveData<Boolean> = _saveCameraPhotosEnabled
    val useSystemCameraTitle: LiveData<String> = _useSystemCameraTitle
    val useSystemCamera = MutableLiveData<Boolean>()
    val useSystemCameraEnabled: LiveData<Boolean> = _useSystemCameraEnabled
    val pushTitle: LiveData<String> = _pushTitle
    val enablePushTitle: LiveData<String> = _enablePushTitle
    val enablePush = MutableLiveData<Boolean>()
    val enablePushEnabled: LiveData<Boolean> = _enablePushEnabled
    val pushAudioTitle: LiveData<String> = _pushAudioTitle
    val pushAudio = MutableLiveData<Boolean>()
    val pushAudioEnabled: LiveData<Boolean> = _pushAudioEnabled
    val pushAudioVisible: LiveData<Boolean> = _pushAudioVisible
    val backgroundTitle: LiveData<String> = _backgroundTitle
    val batteryOptimizationOnVisible: LiveData<Boolean> = _batteryOptimizationOnVisible
    val batteryOptimizationOnText: LiveData<String> = _batteryOptimizationOnText
    val batteryOptimizationDisableText: LiveData<String> = _batteryOptimizationDisableText
    val drawOverlaysOffVisible: LiveData<Boolean> = _drawOverlaysOffVisible
    val drawOverlaysOffText: LiveData<String> = _drawOverlaysOffText
    val drawOverlaysEnableText: LiveData<String> = _drawOverlaysEnableText
    val alwaysOnTitle: LiveData<String> = _alwaysOnTitle
    val alwaysOn = MutableLiveData<Boolean>()
    val alwaysOnEnabled: LiveData<Boolean> = _alwaysOnEnabled

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every entry and
     * LiveData above already exists when getClient and the observers use them; moving this block
     * above the fields would reach uninitialized properties.
     */
    init {
        // A second route to updatePermissionStatus besides the onResume override, driven by the
        // environment's own resume event.
        environment.addEventListener(object : ScreenListener {
            override fun onResumed() {
                updatePermissionStatus()
            }
        })
        // Fills titles and current values before any observer or binding is attached.
        getClient()
        runOnStartupEntry.addObserver(createObserver { updateSwitch(runOnStartup, _runOnStartupEnabled, runOnStartupEntry) })
        // The selection callback maps the stored string to its position, e.g. "never" gives 2.
        activateModeEntry.addObserver(createObserver {
            updateSelection(activateSelection, _activateEnabled, activateModeEntry) { entry -> indexOfActivateOption(entry.value) }
        })
        // Both show-on-incoming entries share one refresh, passing initial = false so a change can
        // trigger the overlay permission check.
        showOnIncomingEntry.addObserver(createObserver { updateShowOnIncoming(false) })
        showOnIncomingDisplayOnEntry.addObserver(createObserver { updateShowOnIncoming(false) })
        autoBusyEntry.addObserver(createObserver { updateSwitch(autoBusy, _autoBusyEnabled, autoBusyEntry) })
        autoAvailableEntry.addObserver(createObserver { updateSwitch(autoAvailable, _autoAvailableEnabled, autoAvailableEntry) })
        saveCameraPhotosEntry.addObserver(createObserver { updateSwitch(saveCameraPhotos, _saveCameraPhotosEnabled, saveCameraPhotosEntry) })
        useSystemCameraEntry.addObserver(createObserver { updateSwitch(useSystemCamera, _useSystemCameraEnabled, useSystemCameraEntry) })
        // A change to either push entry refreshes both push switches and the audio row's
        // visibility.
        enablePushEntry.addObserver(createObserver { updatePush() })
        pushAudioEntry.addObserver(createObserver { updatePush() })
        alwaysOnEntry.addObserver(createObserver { updateSwitch(alwaysOn, _alwaysOnEnabled, alwaysOnEntry) })
        bindSwitch(runOnStartup, runOnStartupEntry)
        // The reverse conversion: a chosen index becomes the stored string, e.g. 0 gives
        // "background".
        bindSelection(activateSelection, activateModeEntry) { index -> activateOptionValue(index) }
        bindSwitch(showOnIncoming, showOnIncomingEntry)
        bindSwitch(showOnIncomingDisplayOn, showOnIncomingDisplayOnEntry)
        bindSwitch(autoBusy, autoBusyEntry)
        bindSwitch(pushAudio, pushAudioEntry)
        bindSwitch(autoAvailable, autoAvailableEntry)
        bindSwitch(saveCameraPhotos, saveCameraPhotosEntry)
        bindSwitch(useSystemCamera, useSystemCameraEntry)
        bindSwitch(enablePush, enablePushEntry)
        bindSwitch(pushAudio, pushAudioEntry)
        bindSwitch(alwaysOn, alwaysOnEntry)
    }

    /**
     * Linear search by stored value, e.g. "always" returns 1, while a value absent from
     * ACTIVATE_OPTIONS returns -1.
     */
    private fun indexOfActivateOption(optionValue: String): Int {
        var index = 0
        while (index < ACTIVATE_OPTIONS.size) {
            if (ACTIVATE_OPTIONS[index].first == optionValue) {
                return index
            }
            index += 1
        }
        return -1
    }

    // Falls back to the setting's default when the index is out of range
    private fun activateOptionValue(index: Int): String {
        // For example, index 1 gives "always", while -1 (from an unmatched stored value) or 3
        // gives activateModeEntry.defaultValue.
        return if (index in 0 until ACTIVATE_OPTIONS.size) {
            ACTIVATE_OPTIONS[index].first
        } else {
            activateModeEntry.defaultValue
        }
    }

    /**
     * Visibility of the audio-on-push row follows the enable-push entry's value, so false hides
     * it.
     */
    private fun updatePush() {
        updateValue(_pushAudioVisible, enablePushEntry.value)
        updateSwitch(enablePush, _enablePushEnabled, enablePushEntry)
        updateSwitch(pushAudio, _pushAudioEnabled, pushAudioEntry)
    }

    /**
     * getClient passes true, which skips the permission check so the first fill never turns the
     * switch off or requests overlays; entry observers pass false.
     */
    internal fun updateShowOnIncoming(initial: Boolean) {
        // The display-on row is shown only while showOnIncomingEntry.value is true.
        updateValue(_showOnIncomingDisplayOnVisible, showOnIncomingEntry.value)
        // Showing on incoming needs the overlay permission; turn it off and ask for it when missing
        if (!initial && showOnIncoming.value == true && !environment.canDrawOverlays()) {
            // This reads and clears the screen's switch value rather than the entry, and does so
            // before the updateSwitch calls below run.
            showOnIncoming.value = false
            environment.requestDrawOverlays()
        }
        updateSwitch(showOnIncoming, _showOnIncomingEnabled, showOnIncomingEntry)
        updateSwitch(showOnIncomingDisplayOn, _showOnIncomingDisplayOnEnabled, showOnIncomingDisplayOnEntry)
    }

    /**
     * Both flags come straight from environment queries at call time, so they only change when a
     * resume hook or getClient calls this method.
     */
    private fun updatePermissionStatus() {
        updateValue(_batteryOptimizationOnVisible, environment.isBatteryOptimizationOn())
        updateValue(_drawOverlaysOffVisible, environment.isDrawOverlaysOff())
    }

    override fun onResume() {
        super.onResume()
        updatePermissionStatus()
    }

    /**
     * Only sets text. The activate options are localized from the second element of each
     * ACTIVATE_OPTIONS pair, kept in array order.
     */
    override fun loadData() {
        _title.value = localize("options_behavior")
        _runOnStartupTitle.value = localize("appearance_run_on_startup")
        _activateTitle.value = localize("options_activate")
        _activateOptions.value = ACTIVATE_OPTIONS.map { option -> localize(option.second) }
        _showOnIncomingTitle.value = localize("appearance_show_on_incoming")
        _showOnIncomingDisplayOnTitle.value = localize("appearance_show_on_incoming_display_on")
        _autoBusyTitle.value = localize("appearance_auto_busy")
        _autoAvailableTitle.value = localize("appearance_auto_available")
        _saveCameraPhotosTitle.value = localize("options_save_camera_photos")
        _useSystemCameraTitle.value = localize("options_use_system_camera")
        _pushTitle.value = localize("advanced_c2dm")
        _enablePushTitle.value = localize("options_enable_push")
        _pushAudioTitle.value = localize("options_push_audio")
        _backgroundTitle.value = localize("options_working_in_background_title")
        _batteryOptimizationOnText.value = localize("options_battery_optimization_on")
        _batteryOptimizationDisableText.value = localize("options_battery_optimization_disable")
        _drawOverlaysOffText.value = localize("options_draw_overlays_off")
        _drawOverlaysEnableText.value = localize("options_draw_overlays_enable")
        _alwaysOnTitle.value = localize("options_always_on")
    }

    /**
     * Loads labels, then refreshes every row and both permission flags from current entry and
     * environment state; init calls it once before attaching observers.
     */
    override fun getClient() {
        loadData()
        updateSwitch(runOnStartup, _runOnStartupEnabled, runOnStartupEntry)
        updateSelection(activateSelection, _activateEnabled, activateModeEntry) { entry -> indexOfActivateOption(entry.value) }
        updateShowOnIncoming(true)
        updateSwitch(autoBusy, _autoBusyEnabled, autoBusyEntry)
        updateSwitch(autoAvailable, _autoAvailableEnabled, autoAvailableEntry)
        updateSwitch(saveCameraPhotos, _saveCameraPhotosEnabled, saveCameraPhotosEntry)
        updateSwitch(useSystemCamera, _useSystemCameraEnabled, useSystemCameraEntry)
        updatePush()
        updatePermissionStatus()
        updateSwitch(alwaysOn, _alwaysOnEnabled, alwaysOnEntry)
    }

    /**
     * Calls reset on each of the eleven entries fetched at construction, after the base class has
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        runOnStartupEntry.reset()
        activateModeEntry.reset()
        showOnIncomingEntry.reset()
        showOnIncomingDisplayOnEntry.reset()
        autoBusyEntry.reset()
        autoAvailableEntry.reset()
        saveCameraPhotosEntry.reset()
        useSystemCameraEntry.reset()
        enablePushEntry.reset()
        pushAudioEntry.reset()
        alwaysOnEntry.reset()
    }
}
