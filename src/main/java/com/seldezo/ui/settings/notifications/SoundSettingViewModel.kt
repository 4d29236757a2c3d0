/*
 * Presents one notification sound setting as a title, sound and vibrate toggles, a custom-sound
 * button and a summary naming a non-default sound. getClient computes all of the LiveData values
 * from the setting's entries. Observers added in registerAnalytics recompute the vibrate state, or
 * the sound state and summary, on each entry change. The toggles write the opposite of the
 * displayed state back into the entries, and the UI then follows through those observers. onPause,
 * which unregisterAnalytics and onCleared also call, resets both entries.
 */
package com.seldezo.ui.settings.notifications

import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.settings.notifications.SoundSettingViewModel.SoundState.OffState
import com.seldezo.ui.settings.notifications.SoundSettingViewModel.SoundState.OnState
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import java.io.File

class SoundSettingViewModel(
    environment: SettingsEnvironment,
    private val setting: SoundSettingsItem,
    private val launchDetail: ((localizationKey: String, configEntryKey: String) -> Unit),
    lastItem: Boolean
) : ConfigurableSettingsItem<SettingsEnvironment>(environment) {

    val title = MutableLiveData<String?>()
    val vibrateState = MutableLiveData<SoundState>()
    val soundState = MutableLiveData<SoundState>()
    val customState = MutableLiveData<SoundState>()
    val showDivider = !lastItem
    val soundSummary = MutableLiveData<String?>()

    /**
     * Holds the last seen server value of the enabled entry, so that the observer can detect a
     * switch from off to on.
     */
    var isOn = setting.enabledEntry?.serverValue ?: false

    init {
        getClient()
    }

    private fun updateSoundSummary() {
        val enabled = setting.enabledEntry
        // A local entry, or a sound equal to its default, gets an empty summary. Otherwise %value%
        // in the template is replaced with the sound's name.
        if (enabled?.isLocal == true || setting.selectedSound.value == setting.selectedSound.defaultValue) {
            // No hint for a local entry or a sound kept at its default value
            setIfChanged(soundSummary, "")
        } else {
            val localization = getString("options_alert_non_default_sound")
            val soundName: String
            val selectedSound = setting.selectedSound.value
            if (selectedSound == null) {
                soundName = ""
            } else {
                // Values found in the catalog show their localized name. Any other value is
                // treated as a file path and shows only its last component, so a path ending in
                // "/ring.mp3" shows "ring.mp3".
                val knownName = NotificationSoundCatalog.sounds[selectedSound]?.localizationKey
                soundName = if (knownName == null) {
                    // Sound is a file on the device
                    File(selectedSound).name
                } else {
                    getString(knownName)
                }
            }

            setIfChanged(soundSummary, localization.replace("%value%", soundName))
        }
    }

    private fun updateSoundState() {
        val entry = setting.enabledEntry
        // A null entry gives false here, because null == false is false. A null enabledLiveData
        // value still counts as enabled.
        val interactive = entry?.isLocal == false && enabledLiveData.value != false
        val state = if (entry?.value == true) {
            // On
            OnState(interactive, "ic_volume", getString("notification_settings_accessibility_sound_on"))
        } else {
            OffState(interactive, "ic_volume_off", getString("notification_settings_accessibility_sound_off"))
        }

        setIfChanged(soundState, state)
        // The custom button mirrors the sound state. When sound is on it is OnState with the same
        // interactive flag; otherwise it is OffState and never interactive.
        setIfChanged(
            customState,
            if (state is OnState) {
                OnState(state.on, "ic_music", getString("notification_settings_accessibility_custom"))
            } else {
                OffState(false, "ic_music", getString("notification_settings_accessibility_custom"))
            }
        )
    }

    private fun updateVibrateState() {
        val entry = setting.secondaryEntry
        val interactive = entry?.isLocal == false && enabledLiveData.value != false
        // A missing entry or a null value yields UnknownState, which toggleVibrate ignores because
        // it is neither OnState nor OffState.
        val state = when ( entry?.value ) {
            true -> OnState(interactive, "ic_vibrate", getString("notification_settings_accessibility_vibrate_on"))
            false -> OffState(interactive, "ic_vibrate_off", getString("notification_settings_accessibility_vibrate_off"))
            null -> SoundState.UnknownState
        }

        setIfChanged(vibrateState, state)
    }

    override fun getClient() {
        super.getClient()

        updateVibrateState()
        updateSoundState()
        setIfChanged(title, getString(setting.localizationKey))
        updateSoundSummary()
    }

    override fun loadData() {
        setIfChanged(title, getString(setting.localizationKey))
        updateSoundSummary()
    }

    /**
     * The detail screen opens only while sound is on, and it receives the selected-sound entry's
     * name as its config entry key.
     */
    fun launchSoundDetail() {
        (soundState.value as? OnState) ?: return

        val entry = setting.selectedSound
        launchDetail(setting.localizationKey, entry.name)
    }

    /**
     * This flips the displayed state, not the entry's own value. With no state yet, nothing is
     * written.
     */
    fun toggleSound() {
        val current = soundState.value
        when {
            current is OffState -> setting.enabledEntry?.value = true
            current is OnState -> setting.enabledEntry?.value = false
        }
    }

    fun toggleVibrate() {
        val current = vibrateState.value
        when {
            current is OffState -> setting.secondaryEntry?.value = true
            current is OnState -> setting.secondaryEntry?.value = false
        }
    }

    override fun registerAnalytics() {
        super.registerAnalytics()

        setting.secondaryEntry?.addObserver(createObserver { updateVibrateState() })
        setting.enabledEntry?.addObserver(createObserver {
            // test runs only when the server value goes from false to true. A later change that
            // keeps it true does not call test again.
            if (setting.enabledEntry?.serverValue == true && !isOn) {
                setting.test()
            }

            isOn = setting.enabledEntry?.serverValue == true
            updateSoundState()
            updateSoundSummary()
        })
    }

    override fun unregisterAnalytics() {
        super.unregisterAnalytics()
        onPause()
    }

    override fun onCleared() {
        super.onCleared()
        onPause()
    }

    override fun onPause() {
        super.onPause()
        setting.enabledEntry?.reset()
        setting.secondaryEntry?.reset()
    }

    /**
     * Here on means the control is interactive; whether the setting itself is on is told by the
     * subclass, OnState or OffState.
     */
    sealed class SoundState(val on: Boolean, val iconName: String? = null, val label: String? = null) {
        object UnknownState: SoundState(false)
        class OnState(on: Boolean, iconName: String, label: String?) :
            SoundState(on, iconName, label)
        class OffState(on: Boolean, iconName: String, label: String?) :
            SoundState(on, iconName, label)
    }
}
