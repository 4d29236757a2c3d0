/*
 * Shows the behavior settings screen. It gets a BehaviorViewModel from a ViewModelProvider and
 * sets it on the data-binding layout. It then binds each switch, spinner, title, group and warning
 * view to the model's LiveData values through the bindCheckBox, bindSpinner, bindViewState and
 * bindVisibility calls. The window title follows model.title through
 * SettingsBehaviorTitleObserver. The two permission buttons are sized from the screen and
 * profile-picture dimensions and get click listeners. The model's analytics registration is paired
 * across onResume and onPause.
 */
package com.seldezo.ui.settings.behavior

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivitySettingsBehaviorBinding
import com.seldezo.client.core.Analytics
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.StringUtils
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.SwitchEx
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter
import app.analytics.trackScreen

class SettingsBehaviorActivity : SeldezoActivity() {
    /**
     * Assigned at the start of onCreate; onResume and onPause read it, and the activity lifecycle
     * always runs them after onCreate.
     */
    private lateinit var model: BehaviorViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = BehaviorViewModelFactory()
        // ViewModelProvider keeps the model in this activity's ViewModelStore, so after a
        // configuration change the same instance comes back instead of a new one from the factory.
        model = ViewModelProvider(this, factory).get(BehaviorViewModel::class.java)

        val binding = DataBindingUtil.setContentView<ActivitySettingsBehaviorBinding>(this, R.layout.activity_settings_behavior)
        // Must follow model creation; it gives the layout's binding expressions access to the
        // model.
        binding.model = model

        // Observing with this activity as lifecycle owner delivers title changes only while the
        // activity is started, and removes the observer when it is destroyed.
        model.title.observe(this, SettingsBehaviorTitleObserver(this))

        val autoStartSwitch: SwitchEx = findViewById(ViewIds.autoStartSwitch)
        // Each bindCheckBox call pairs a switch with its checked value, title text and enabled
        // flag from the model, and leaves the two middle arguments null.
        bindCheckBox(autoStartSwitch, model.runOnStartup, model.runOnStartupTitle, null, null, model.runOnStartupEnabled)

        val activateContactSpinner: SpinnerEx = findViewById(ViewIds.activateContactSpinner)
        val adapter = SettingsSpinnerAdapter(this)
        // The spinner takes its options and selection from the model; activateEnabled also drives
        // the title below, so the spinner and its title are enabled or disabled together.
        bindSpinner(activateContactSpinner, adapter, model.activateSelection, model.activateOptions, null, model.activateEnabled)

        val activateContactTitle: TextView = findViewById(ViewIds.activateContactTitle)
        bindViewStateData(activateContactTitle, model.activateTitle, null, null, null, model.activateEnabled)

        val showOnIncomingSwitch: SwitchEx = findViewById(ViewIds.showOnIncomingSwitch)
        bindCheckBox(showOnIncomingSwitch, model.showOnIncoming, model.showOnIncomingTitle, null, null, model.showOnIncomingEnabled)

        val wakeOnIncomingSwitch: SwitchEx = findViewById(ViewIds.wakeOnIncomingSwitch)
        bindCheckBox(wakeOnIncomingSwitch, model.showOnIncomingDisplayOn, model.showOnIncomingDisplayOnTitle, null, null, model.showOnIncomingDisplayOnEnabled)
        // Besides its enabled flag, the wake switch is shown or hidden by
        // showOnIncomingDisplayOnVisible.
        bindVisibility(wakeOnIncomingSwitch, model.showOnIncomingDisplayOnVisible)

        val autoBusyOnSilentSwitch: SwitchEx = findViewById(ViewIds.autoBusyOnSilentSwitch)
        bindCheckBox(autoBusyOnSilentSwitch, model.autoBusy, model.autoBusyTitle, null, null, model.autoBusyEnabled)

        val autoAvailableOnSendSwitch: SwitchEx = findViewById(ViewIds.autoAvailableOnSendSwitch)
        bindCheckBox(autoAvailableOnSendSwitch, model.autoAvailable, model.autoAvailableTitle, null, null, model.autoAvailableEnabled)

        val saveCameraPhotosSwitch: SwitchEx = findViewById(ViewIds.saveCameraPhotosSwitch)
        bindCheckBox(saveCameraPhotosSwitch, model.saveCameraPhotos, model.saveCameraPhotosTitle, null, null, model.saveCameraPhotosEnabled)

        val useSystemCameraSwitch: SwitchEx = findViewById(ViewIds.useSystemCameraSwitch)
        bindCheckBox(useSystemCameraSwitch, model.useSystemCamera, model.useSystemCameraTitle, null, null, model.useSystemCameraEnabled)

        val pushNotificationsGroup: View = findViewById(ViewIds.pushNotificationsGroup)
        // Section groups get a single title value through bindViewState, with no checked or
        // enabled state.
        bindViewState(pushNotificationsGroup, model.pushTitle)

        val pushNotificationsSwitch: SwitchEx = findViewById(ViewIds.pushNotificationsSwitch)
        bindCheckBox(pushNotificationsSwitch, model.enablePush, model.enablePushTitle, null, null, model.enablePushEnabled)

        val startOnIncomingAudioSwitch: SwitchEx = findViewById(ViewIds.startOnIncomingAudioSwitch)
        bindCheckBox(startOnIncomingAudioSwitch, model.pushAudio, model.pushAudioTitle, null, null, model.pushAudioEnabled)
        // The audio switch is hidden or shown separately from its enabled state, like the wake
        // switch above.
        bindVisibility(startOnIncomingAudioSwitch, model.pushAudioVisible)

        val iconSize = ListViews.getDimensionPixelSize(R.dimen.warning_icon_size)
        // One orange alert icon, sized from warning_icon_size, is loaded once and shared by both
        // warning texts.
        val warningIconDrawable = IconHelper.loadDrawableUncached("ic_alert", IconStyle.ORANGE, iconSize, 0)
        // The relative variant places the icon at the start edge, so it moves to the right in
        // right-to-left layouts.
        TextViewCompat.setCompoundDrawablesRelative(findViewById(ViewIds.batteryOptimizationsWarning), warningIconDrawable, null, null, null)
        TextViewCompat.setCompoundDrawablesRelative(findViewById(ViewIds.drawOverlaysWarning), warningIconDrawable, null, null, null)

        // Buttons are no wider than the profile picture or the shorter screen side, minus the screen padding
        val activity = SeldezoBaseApplication.getInstance()
        // The minimum of the long and short sides is always the short side, whatever the
        // orientation.
        val minDimension = Math.min(StringUtils.getLongScreenSide(activity), StringUtils.getShortScreenSide(activity))
        // For example, a 300 px profile picture, a 1080 px short side and 16 px padding give
        // min(300, 1080) − 2 × 16 = 268 px, which both buttons use.
        val batteryOptimizationsButtonWidth = Math.min(ListViews.getDimensionPixelSize(R.dimen.profile_picture_size), minDimension) -
                2 * ListViews.getDimensionPixelSize(R.dimen.options_screen_padding)
        ListViews.setViewWidth(findViewById<Button>(ViewIds.batteryOptimizationsButton), batteryOptimizationsButtonWidth)
        ListViews.setViewWidth(findViewById<Button>(ViewIds.drawOverlaysButton), batteryOptimizationsButtonWidth)
        // The battery button's listener gets id 0 and the overlay button's listener gets id 1,
        // each with this activity.
        findViewById<Button>(ViewIds.batteryOptimizationsButton).setOnClickListener(BehaviorClickListener(0, this))
        findViewById<Button>(ViewIds.drawOverlaysButton).setOnClickListener(BehaviorClickListener(1, this))

        val workingInBackgroundGroup: View = findViewById(ViewIds.workingInBackgroundGroup)
        bindViewState(workingInBackgroundGroup, model.backgroundTitle)

        val batteryOptimizationsGroup: LinearLayout = findViewById(ViewIds.batteryOptimizationsGroup)
        // The battery group is shown or hidden by batteryOptimizationOnVisible, and its warning
        // and button take their text from the model just below.
        bindVisibility(batteryOptimizationsGroup, model.batteryOptimizationOnVisible)

        val batteryOptimizationsWarning: TextView = findViewById(ViewIds.batteryOptimizationsWarning)
        bindViewState(batteryOptimizationsWarning, model.batteryOptimizationOnText)

        val batteryOptimizationsButton: Button = findViewById(ViewIds.batteryOptimizationsButton)
        bindViewState(batteryOptimizationsButton, model.batteryOptimizationDisableText)

        val drawOverlaysGroup: LinearLayout = findViewById(ViewIds.drawOverlaysGroup)
        // The overlay group follows the same pattern, driven by drawOverlaysOffVisible.
        bindVisibility(drawOverlaysGroup, model.drawOverlaysOffVisible)

        val drawOverlaysWarning: TextView = findViewById(ViewIds.drawOverlaysWarning)
        bindViewState(drawOverlaysWarning, model.drawOverlaysOffText)

        val drawOverlaysButton: Button = findViewById(ViewIds.drawOverlaysButton)
        bindViewState(drawOverlaysButton, model.drawOverlaysEnableText)

        val alwaysOn: SwitchEx = findViewById(ViewIds.alwaysOn)
        bindCheckBox(alwaysOn, model.alwaysOn, model.alwaysOnTitle, null, null, model.alwaysOnEnabled)
    }

    override fun onResume() {
        super.onResume()

        // Paired with unregisterAnalytics in onPause, so each registration has a matching
        // unregistration.
        model.registerAnalytics()
        // Runs on every resume, so returning to this screen from another one is tracked again.
        Analytics.getAnalytics().trackScreen("/Settings/Behavior")
    }

    override fun onPause() {
        super.onPause()
        model.unregisterAnalytics()
    }
    
    /**
     * Up navigation just finishes this activity, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
