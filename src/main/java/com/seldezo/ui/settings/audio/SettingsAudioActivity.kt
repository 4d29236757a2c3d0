/*
 * Shows the audio settings screen. onCreate fetches the view model, inflates the layout through
 * data binding and keeps the model in a field. It then wires the screen's views to the model's
 * live data: the title, text rows, switches, seek bars and the legacy Bluetooth spinner. onResume
 * registers the model's analytics and reports the screen, and onPause unregisters them, so the two
 * calls stay paired over each visible period.
 */
package com.seldezo.ui.settings.audio

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivitySettingsAudioBinding
import com.seldezo.client.core.Analytics
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter

class SettingsAudioActivity : SeldezoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scoped to this activity returns the same model instance across
        // configuration changes, with the factory building it only the first time.
        val model = ViewModelProvider(this, AudioSettingsViewModelFactory()).get(AudioSettingsViewModel::class.java)
        val binding = DataBindingUtil.setContentView<ActivitySettingsAudioBinding>(this, R.layout.activity_settings_audio)
        binding.model = model
        // The field must be set here, because onResume and onPause read it later and a lateinit
        // read before assignment throws UninitializedPropertyAccessException.
        this.model = model

        observeData(model)
        changeText(model)
        changeCheckbox(model)
        changeSeekBar(model)
        changeSpinner(model)
    }

    override fun onPause() {
        super.onPause()
        model.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        model.registerAnalytics()
        // The screen path is reported on every resume, not only on the first creation.
        Analytics.getAnalytics().trackScreen("/Settings/Audio")
    }

    /**
     * Up navigation just finishes this activity, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private lateinit var model: AudioSettingsViewModel

    private fun observeData(model: AudioSettingsViewModel) {
        // The observer is bound to this activity's lifecycle, so title updates stop when the
        // activity is destroyed.
        model.audioTitleLive.observe(this, TitleObserver(this))
    }

    private fun changeText(model: AudioSettingsViewModel) {
        // Each title row receives its gain-enabled data in the fifth argument. Each gain label
        // receives the AGC-enabled data in the sixth argument instead, and the unused slots are
        // null.
        bindViewStateData(findViewById(ViewIds.playbackTitle), model.playbackAmplifierTitleLive,
                null, null, model.playbackGainEnabledLive)
        bindViewStateData(findViewById(ViewIds.playbackGainLabel), model.playbackGainTextLive,
                null, null, null, model.playbackAgcEnabledLive)

        bindViewStateData(findViewById(ViewIds.recordingTitle), model.recordAmplifierTitleLive,
                null, null, model.recordGainEnabledLive)
        bindViewStateData(findViewById(ViewIds.recordingGainLabel), model.recordGainTextLive,
                null, null, null, model.recordAgcEnabledLive)
    }

    private fun changeCheckbox(model: AudioSettingsViewModel) {
        bindCheckBox(findViewById(ViewIds.playbackAgcSwitch), model.playbackAgcChecked,
                model.playbackAgcTitleLive, null,
                model.playbackGainLockedLive, model.playbackGainManualLive)

        // The recording switch passes recordAgcHintLive in the slot where the playback switch
        // passes playbackGainLockedLive.
        bindCheckBox(findViewById(ViewIds.recordingAgcSwitch), model.recordAgcChecked,
                model.recordAgcTitleLive, null,
                model.recordAgcHintLive, model.recordGainManualLive)

        bindCheckBox(findViewById(ViewIds.noiseSuppressionSwitch), model.noiseSuppressionChecked,
                model.noiseSuppressionTitleLive, model.noiseSuppressionInfoLive,
                model.noiseSuppressionEnabledLive, null)

        bindCheckBox(findViewById(ViewIds.smartBluetoothSwitch), model.smartChecked,
                model.smartTitleLive, model.smartInfoLive,
                model.smartEnabledLive, null)
    }

    private fun changeSeekBar(model: AudioSettingsViewModel) {
        // Each seek bar is given the stored gain value, its index, its maximum gain and the
        // AGC-enabled data for the same channel.
        bindSeekBarValue(findViewById(ViewIds.playbackGainSeekBar), model.playbackGainValue,
                model.playbackGainIndex, model.playbackMaxGain,
                null, model.playbackAgcEnabledLive)

        bindSeekBarValue(findViewById(ViewIds.recordingGainSeekBar), model.recordGainValue,
                model.recordGainIndex, model.recordMaxGain,
                null, model.recordAgcEnabledLive)
    }

    private fun changeSpinner(model: AudioSettingsViewModel) {
        // A new adapter is created for the spinner. legacyBtEnabledLive drives both this spinner
        // and the title bound below.
        bindSpinner(findViewById(ViewIds.legacyBluetoothSpinner), SettingsSpinnerAdapter(this),
                model.legacyBtValue, model.audioModesLive,
                model.legacyBtEnabledLive)

        bindViewStateData(findViewById(ViewIds.legacyBluetoothTitle), model.legacyBtTitleLive,
                null, null, model.legacyBtEnabledLive)
    }

}
