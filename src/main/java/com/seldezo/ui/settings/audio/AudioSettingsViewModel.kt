/*
 * Drives the audio settings screen: gain and automatic gain control (AGC) for the playback and
 * record amplifiers, noise suppression, smart audio and a three-way legacy Bluetooth mode. Seven
 * setting sources come from the environment's client, and the refresh methods copy their state
 * into LiveData fields that the screen observes. User edits in the public MutableLiveData fields
 * go back to the sources through the converters registered in init. Construction calls getClient,
 * which loads the localized texts and then runs every refresh before any observer is attached.
 * After that, each source observer reruns only the refresh for its own group. Gain sliders work on
 * an offset scale where the slider value is the stored gain plus 20, and the Bluetooth list uses
 * MODES order for both its labels and its selected position.
 */
package com.seldezo.ui.settings.audio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldezo.core.bluetooth.Transport
import com.seldezo.ui.settingsmodel.SettingsEnvironment
import com.seldezo.ui.settingsmodel.SettingsEnvironmentImpl
import com.seldezo.ui.settingsmodel.SettingsViewModel
import java.text.NumberFormat

/**
 * View model for the audio settings screen.
 */
class AudioSettingsViewModel(environment: SettingsEnvironment) : SettingsViewModel<SettingsEnvironment>(environment, true) {

    /**
     * Get a string representation of a gain value.
     */
    internal fun buildGainLabel(gain: Int, agc: Boolean): String {
        // With AGC on the label is empty, so no dB figure is shown. Otherwise the %value%
        // placeholder in the localized template is replaced by the gain, formatted for the current
        // default locale; for example, gain -3 puts -3 where %value% stood.
        return if (agc) "" else localize("advanced_audio_db").replace("%value%", NumberFormat.getInstance().format(gain))
    }

    // ===== BLOCK: Setting Sources ===========================================================
    // Source entries for the user-configurable settings. Values are retrieved from
    // SettingEntry.value or by using one of the bindXXX methods of the view model.

    private val playbackGainSource = (environment as SettingsEnvironmentImpl).client.getPlaybackAmplifierGain()
    /**
     * Like its neighbours, this source is read through a cast of the environment to
     * SettingsEnvironmentImpl, so constructing this class with any other SettingsEnvironment
     * throws ClassCastException during initialization.
     */
    internal val playbackAgcSource = (environment as SettingsEnvironmentImpl).client.getPlaybackAutomaticGainEnabled()
    private val recordGainSource = (environment as SettingsEnvironmentImpl).client.getRecordAmplifierGain()
    internal val recordAgcSource = (environment as SettingsEnvironmentImpl).client.getRecordingAutomaticGainEnabled()
    private val noiseSuppressionSource = (environment as SettingsEnvironmentImpl).client.getEnableNoiseSuppression()
    private val smartSource = (environment as SettingsEnvironmentImpl).client.getOnDemandAudioMode()
    private val legacyBtSource = (environment as SettingsEnvironmentImpl).client.getLegacyBt()

    // ===== BLOCK: Text Labels ===============================================================
    // Text labels and states. Values are set with setIfChanged() and bindConfig(...) methods of
    // the view model.

    private val audioTitle = MutableLiveData<String>()
    val audioTitleLive: LiveData<String> = audioTitle

    /**
     * Each private MutableLiveData is written only inside this class, and the paired read-only
     * LiveData is what the screen observes.
     */
    private val playbackAmplifierTitle = MutableLiveData<String>()
    val playbackAmplifierTitleLive: LiveData<String> = playbackAmplifierTitle

    private val playbackGainEnabled = MutableLiveData<Boolean>()
    val playbackGainEnabledLive: LiveData<Boolean> = playbackGainEnabled

    /**
     * Unlike the other labels this one is internal, so it can be written from elsewhere in the
     * module as well as by the observers in init and by refreshPlayback.
     */
    internal val playbackGainText = MutableLiveData<String>()
    val playbackGainTextLive: LiveData<String> = playbackGainText

    private val playbackAgcEnabled = MutableLiveData<Boolean>()
    val playbackAgcEnabledLive: LiveData<Boolean> = playbackAgcEnabled

    private val playbackAgcTitle = MutableLiveData<String>()
    val playbackAgcTitleLive: LiveData<String> = playbackAgcTitle

    private val playbackGainLocked = MutableLiveData<Boolean>()
    val playbackGainLockedLive: LiveData<Boolean> = playbackGainLocked

    private val playbackGainManual = MutableLiveData<Boolean>()
    val playbackGainManualLive: LiveData<Boolean> = playbackGainManual

    private val recordAmplifierTitle = MutableLiveData<String>()
    val recordAmplifierTitleLive: LiveData<String> = recordAmplifierTitle

    private val recordGainEnabled = MutableLiveData<Boolean>()
    val recordGainEnabledLive: LiveData<Boolean> = recordGainEnabled

    internal val recordGainText = MutableLiveData<String>()
    val recordGainTextLive: LiveData<String> = recordGainText

    private val recordAgcEnabled = MutableLiveData<Boolean>()
    val recordAgcEnabledLive: LiveData<Boolean> = recordAgcEnabled

    private val recordAgcTitle = MutableLiveData<String>()
    val recordAgcTitleLive: LiveData<String> = recordAgcTitle

    private val recordAgcHint = MutableLiveData<Boolean>()
    val recordAgcHintLive: LiveData<Boolean> = recordAgcHint

    private val recordGainManual = MutableLiveData<Boolean>()
    val recordGainManualLive: LiveData<Boolean> = recordGainManual

    private val noiseSuppressionTitle = MutableLiveData<String>()
    val noiseSuppressionTitleLive: LiveData<String> = noiseSuppressionTitle

    private val noiseSuppressionInfo = MutableLiveData<String>()
    val noiseSuppressionInfoLive: LiveData<String> = noiseSuppressionInfo

    private val noiseSuppressionEnabled = MutableLiveData<Boolean>()
    val noiseSuppressionEnabledLive: LiveData<Boolean> = noiseSuppressionEnabled

    private val smartTitle = MutableLiveData<String>()
    val smartTitleLive: LiveData<String> = smartTitle

    private val smartInfo = MutableLiveData<String>()
    val smartInfoLive: LiveData<String> = smartInfo

    private val smartEnabled = MutableLiveData<Boolean>()
    val smartEnabledLive: LiveData<Boolean> = smartEnabled

    private val legacyBtTitle = MutableLiveData<String>()
    val legacyBtTitleLive: LiveData<String> = legacyBtTitle

    /**
     * Holds the localized mode names in MODES order, so position i in this list is the position
     * that legacyBtValue holds and that modeToIndex and indexToMode convert.
     */
    private val audioModes = MutableLiveData<List<String>>()
    val audioModesLive: LiveData<List<String>> = audioModes

    private val legacyBtEnabled = MutableLiveData<Boolean>()
    val legacyBtEnabledLive: LiveData<Boolean> = legacyBtEnabled

    // ===== BLOCK: Selected Switch Values ====================================================
    // Currently selected switch values. Values are set with setIfChanged() and bindConfig(...)
    // methods of the view model.

    val playbackAgcChecked = MutableLiveData<Boolean>()
    /**
     * The refresh methods set these switch states from the sources, and bindSwitch in init
     * registers them against the same sources for user edits.
     */
    val recordAgcChecked = MutableLiveData<Boolean>()
    val noiseSuppressionChecked = MutableLiveData<Boolean>()
    val smartChecked = MutableLiveData<Boolean>()

    // ===== BLOCK: Selected List Values ======================================================
    // Currently selected list values. Values are set with bindConfigWithConverter(...)
    // methods of the view model.

    val playbackGainValue = MutableLiveData<Int>()
    /**
     * Slider positions sit on the offset scale (stored gain + 20). Despite its name, legacyBtValue
     * holds a position in MODES, not a mode code.
     */
    val recordGainValue = MutableLiveData<Int>()
    val legacyBtValue = MutableLiveData<Int>()

    // ===== BLOCK: Selected List Indices =====================================================

    val playbackGainIndex = MutableLiveData<Int>()
    /**
     * The index observers format the label with the same -20 offset as the value observers, so an
     * index of 25 shows a gain of 5.
     */
    val recordGainIndex = MutableLiveData<Int>()

    // ===== BLOCK: Compile Values ============================================================

    val playbackMaxGain = 40
    /**
     * These are the largest slider positions; with the +20 offset, position 40 corresponds to a
     * stored gain of 20.
     */
    val recordMaxGain = 40

    // ===== BLOCK: Initialize ================================================================

    init {
        // Tell the view model to handle need for reload.
        getClient()

        // Refresh the screen when a setting changes.
        playbackGainSource.addObserver(createObserver { refreshPlayback() })
        // An AGC change reruns the same refresh as a gain change, because the gain label and the
        // enabled, locked and manual flags depend on both sources.
        playbackAgcSource.addObserver(createObserver { refreshPlayback() })
        recordGainSource.addObserver(createObserver { refreshRecord() })
        recordAgcSource.addObserver(createObserver { refreshRecord() })
        noiseSuppressionSource.addObserver(createObserver { refreshNoiseSuppression() })
        smartSource.addObserver(createObserver { refreshSmart() })
        legacyBtSource.addObserver(createObserver { refreshLegacyBluetooth() })

        // Push the user's changes back to the settings and keep the gain labels current. The
        // sliders show their index, which follows each value.
        observeConfigWithConverter(playbackGainValue, playbackGainSource) { it - 20 }
        observeLiveData(playbackGainValue, GainChangeListener(0, this))
        // Example: dragging the slider to 23 writes gain 3 back through the converter above and
        // sets the label from 23 - 20 = 3. The current AGC value is passed too, so the label stays
        // empty while AGC is on.
        observeLiveData(playbackGainValue) { playbackGainText.value = buildGainLabel(it - 20, playbackAgcSource.value) }
        observeLiveData(playbackGainIndex) { playbackGainText.value = buildGainLabel(it - 20, playbackAgcSource.value) }
        bindSwitch(playbackAgcChecked, playbackAgcSource)
        // The record group repeats the playback wiring with its own sources, the same 20 offset
        // and its own GainChangeListener argument.
        observeConfigWithConverter(recordGainValue, recordGainSource) { it - 20 }
        observeLiveData(recordGainValue, GainChangeListener(2, this))
        observeLiveData(recordGainValue) { recordGainText.value = buildGainLabel(it - 20, recordAgcSource.value) }
        observeLiveData(recordGainIndex) { recordGainText.value = buildGainLabel(it - 20, recordAgcSource.value) }
        bindSwitch(recordAgcChecked, recordAgcSource)
        bindSwitch(noiseSuppressionChecked, noiseSuppressionSource)
        bindSwitch(smartChecked, smartSource)
        // The list reports a position, which indexToMode turns into a Transport.Mode code; an
        // out-of-range position stores the setting's default instead.
        observeConfigWithConverter(legacyBtValue, legacyBtSource) { indexToMode(it) }
    }

    // ===== BLOCK: Implementation ============================================================

    internal fun refreshPlayback() {
        // Playback amplifier parameters.
        setIfChanged(playbackGainEnabled, (playbackGainSource.isLocal || (playbackAgcSource.isLocal && playbackAgcSource.value)))
        // The slider value is the stored gain plus 20, the inverse of the -20 converter in init,
        // so a stored gain of -5 shows as 15.
        bindConfigWithConverter(playbackGainValue, null, playbackGainSource) { it -> it.value + 20 }
        setIfChanged(playbackAgcEnabled, (!playbackGainSource.isLocal && !playbackAgcSource.value))
        setIfChanged(playbackGainLocked, (!playbackGainSource.isLocal && playbackAgcSource.isLocal && !playbackAgcSource.value))
        setIfChanged(playbackGainManual, (!playbackGainSource.isLocal && !playbackAgcSource.isLocal))
        // When either source is local, AGC counts as on only if the AGC source itself is local and
        // its localValue is true. So a local gain with a non-local AGC always shows the number and
        // an unchecked switch.
        if (playbackGainSource.isLocal || playbackAgcSource.isLocal) {
            setIfChanged(playbackGainText, buildGainLabel(playbackGainSource.value, (playbackAgcSource.isLocal && playbackAgcSource.localValue)))
            setIfChanged(playbackAgcChecked, (playbackAgcSource.isLocal && playbackAgcSource.localValue))
        } else {
            // When neither source is local, the label and the switch both follow the AGC source's
            // value.
            setIfChanged(playbackGainText, buildGainLabel(playbackGainSource.value, playbackAgcSource.value))
            setIfChanged(playbackAgcChecked, playbackAgcSource.value)
        }
    }

    internal fun refreshRecord() {
        // Record amplifier parameters.
        setIfChanged(recordGainEnabled, (recordGainSource.isLocal || (recordAgcSource.isLocal && recordAgcSource.value)))
        bindConfigWithConverter(recordGainValue, null, recordGainSource) { it -> it.value + 20 }
        setIfChanged(recordAgcEnabled, (!recordGainSource.isLocal && !recordAgcSource.value))
        setIfChanged(recordAgcHint, (!recordGainSource.isLocal && recordAgcSource.isLocal && !recordAgcSource.value))
        setIfChanged(recordGainManual, (!recordGainSource.isLocal && !recordAgcSource.isLocal))
        if (recordGainSource.isLocal || recordAgcSource.isLocal) {
            setIfChanged(recordGainText, buildGainLabel(recordGainSource.value, (recordAgcSource.isLocal && recordAgcSource.localValue)))
            setIfChanged(recordAgcChecked, (recordAgcSource.isLocal && recordAgcSource.localValue))
        } else {
            setIfChanged(recordGainText, buildGainLabel(recordGainSource.value, recordAgcSource.value))
            setIfChanged(recordAgcChecked, recordAgcSource.value)
        }
    }

    internal fun refreshNoiseSuppression() {
        // Noise suppression.
        bindConfig(noiseSuppressionChecked, noiseSuppressionEnabled, noiseSuppressionSource)
    }

    internal fun refreshSmart() {
        // Smart audio.
        bindConfig(smartChecked, smartEnabled, smartSource)
    }

    /**
     * The selection is the MODES position of the stored code; a code not found in MODES yields -1.
     */
    internal fun refreshLegacyBluetooth() {
        // Legacy Bluetooth.
        bindConfigWithConverter(legacyBtValue, legacyBtEnabled, legacyBtSource) { modeToIndex(it.value) }
    }

    /**
     * Returns the position of a Bluetooth mode value in the list of modes, or -1.
     */
    fun modeToIndex(value: Int): Int {
        // Codes are compared in MODES order, so the first match wins; for example, the code of
        // Transport.Mode.OFF returns 2.
        return MODES.indexOfFirst { Transport.Mode.toCode(it.first) == value }
    }

    /**
     * Returns the Bluetooth mode value at a list position; falls back to the setting's default.
     */
    fun indexToMode(index: Int): Int {
        // Both -1 from modeToIndex and positions past the end, such as 3, fall back to
        // legacyBtSource.defaultValue rather than throwing.
        if (index >= 0 && index < MODES.size) {
            return Transport.Mode.toCode(MODES[index].first)
        }
        return legacyBtSource.defaultValue
    }

    /**
     * Pushes every localized title and info text, and is the only place that fills audioModes;
     * getClient runs it before the refreshes.
     */
    override fun loadData() {
        // Localized texts.
        setIfChanged(audioTitle, localize("options_audio"))
        setIfChanged(playbackAmplifierTitle, localize("advanced_audio_playback_amplifier"))
        setIfChanged(playbackAgcTitle, localize("options_playback_agc"))
        setIfChanged(recordAmplifierTitle, localize("advanced_audio_record_amplifier"))
        setIfChanged(recordAgcTitle, localize("options_recording_agc"))
        setIfChanged(noiseSuppressionTitle, localize("options_audio_noise_suppression"))
        setIfChanged(noiseSuppressionInfo, localize("options_audio_noise_suppression_info"))
        setIfChanged(smartTitle, localize("options_audio_smart"))
        setIfChanged(smartInfo, localize("options_audio_smart_info"))
        setIfChanged(legacyBtTitle, localize("options_audio_legacy_bt"))

        // Bluetooth audio modes.
        val modes = ArrayList<String>(MODES.size)
        // Keeps MODES order so that list positions match what modeToIndex and indexToMode compute.
        for ((_, string) in MODES) {
            modes.add(localize(string))
        }
        setIfChanged(audioModes, modes)
    }

    /**
     * Does a full reload: texts first, then each group's selected values, using the same refreshes
     * that the source observers trigger one at a time.
     */
    override fun getClient() {
        // Localized texts.
        loadData()

        // Selected values.
        refreshPlayback()
        refreshRecord()
        refreshNoiseSuppression()
        refreshSmart()
        refreshLegacyBluetooth()
    }

    override fun onCleared() {
        super.onCleared()

        // Resets all seven sources after the base class clears; a source added above needs its own
        // reset line here.
        playbackGainSource.reset()
        playbackAgcSource.reset()
        recordGainSource.reset()
        recordAgcSource.reset()
        noiseSuppressionSource.reset()
        smartSource.reset()
        legacyBtSource.reset()
    }

    // ===== BLOCK: Statics ===================================================================

    companion object {
        /**
         * Pairs each Transport.Mode with the localization key of its label. The array order fixes
         * the list positions: 0 is AUTO, 1 is ON and 2 is OFF.
         */
        private val MODES = arrayOf(Pair<Transport.Mode, String>(Transport.Mode.AUTO, "auto"),
        Pair<Transport.Mode, String>(Transport.Mode.ON, "button_on"),
        Pair<Transport.Mode, String>(Transport.Mode.OFF, "button_off"))
    }
}
