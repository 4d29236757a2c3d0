/*
 * Shows the appearance settings. It obtains an AppearanceViewModel through its factory and
 * inflates the layout with data binding. It then wires the language and theme spinners, the font
 * boost title, label and seek bar, and the orientation switch to the model's live data. Analytics
 * registration on the model is paired with the visible period: on in onResume and off in onPause.
 */
package com.seldezo.ui.settings.appearance

import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivitySettingsAppearanceBinding
import com.seldezo.client.core.Analytics
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.SwitchEx
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter

class SettingsAppearanceActivity : SeldezoActivity() {
    private lateinit var model: AppearanceViewModel

    override fun usesThemeListener(): Boolean {
        return true
    }

    /**
     * Up navigation only finishes the activity, returning to whatever lies beneath it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = AppearanceViewModelFactory()
        // ViewModelProvider keeps the same model across configuration changes such as rotation, so
        // bound state survives recreation.
        model = ViewModelProvider(this, factory).get(AppearanceViewModel::class.java)

        // The layout must be set here, before any findViewById below, because the views exist only
        // after inflation; each lookup uses !! and fails at once if an id is absent.
        val dataBinding = DataBindingUtil.setContentView<ActivitySettingsAppearanceBinding>(this, R.layout.activity_settings_appearance)
        dataBinding.model = model

        // Each title change is copied into the activity title.
        model.optionsTitle.observe(this,
            TitleObserver(
                this
            )
        )

        bindSpinner(
            findViewById<SpinnerEx?>(ViewIds.languageSpinner)!!,
            SettingsSpinnerAdapter(this),
            model.selectedLanguage,
            model.languages,
            null,
            model.languagesAvailable
        )

        bindViewState(findViewById<TextView?>(ViewIds.languageTitle)!!, model.languageTitle)

        bindSpinner(
            findViewById<SpinnerEx?>(ViewIds.themeSpinner)!!,
            SettingsSpinnerAdapter(this),
            model.themeSelection,
            model.themeNames
        )

        bindViewState(findViewById<TextView?>(ViewIds.themeTitle)!!, model.themeTitle)

        bindViewState(
            findViewById<TextView?>(ViewIds.fontBoostTitle)!!,
            model.boosterTitle,
            null,
            null,
            model.boosterEnabled
        )

        bindViewState(
            findViewById<TextView?>(ViewIds.fontBoostGainLabel)!!,
            model.boosterText,
            null,
            null,
            model.boosterDisabled
        )

        bindSeekBar(
            findViewById<SeekBar?>(ViewIds.fontBoostSeekBar)!!,
            model.boosterStep,
            model.boosterStepPending,
            model.maxBoosterStep,
            model.boosterEnabled
        )

        bindCheckBox(
            findViewById<SwitchEx?>(ViewIds.fixedOrientationSwitch)!!,
            model.orientationLocked,
            model.orientationTitle
        )
    }

    override fun onPause() {
        super.onPause()
        model.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        model.registerAnalytics()

        val analytics = Analytics.getAnalytics()
        // The screen is tracked on every resume, so each return to this screen counts again.
        analytics.trackScreen("/Settings/Appearance")
    }
}
