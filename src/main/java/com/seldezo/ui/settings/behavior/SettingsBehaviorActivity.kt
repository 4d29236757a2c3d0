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
import com.seldezo.ui.settingsmodel.SpinnerAdapter2
import app.analytics.trackScreen

class SettingsBehaviorActivity : SeldezoActivity() {
    private lateinit var model: BehaviorViewModel
    
    /**
     * The binding and model are set up before any view is looked up, because every findViewById
     * below reads the layout installed by setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val factory = BehaviorViewModelFactory()
        // ViewModelProvider returns the model scoped to this activity, so it outlives rotation and
        // the bindings below reattach to the same LiveData.
        model = ViewModelProvider(this, factory).get(BehaviorViewModel::class.java)

        val binding = DataBindingUtil.setContentView<ActivitySettingsBehaviorBinding>(this, R.layout.activity_settings_behavior)
        binding.model = model

        // The window title follows the model's title data for as long as this activity is alive.
        model.behaviorTitleData.observe(this, SettingsBehaviorTitleObserver(this))

        val autoStartSwitch: SwitchEx = findViewById(ViewIds.autoStartSwitch)
        autoStartSwitch.bindCheckBox(model.getDataSavingStateValue(), model.activateTitleDataValue, null, model.startupStateValue)

        val activateContactSpinner: SpinnerEx = findViewById(ViewIds.activateContactSpinner)
        val adapter = SpinnerAdapter2<Any>(this)
        activateContactSpinner.bindSpinner(adapter, model.activateIndexState, model.activateOptionsData, model.activateIndexData)

        val activateContactTitle: TextView = findViewById(ViewIds.activateContactTitle)
        activateContactTitle.bindViewState(model.activateTitleData,null,null, model.activateIndexData)

        val showOnIncomingSwitch: SwitchEx = findViewById(ViewIds.showOnIncomingSwitch)
        showOnIncomingSwitch.bindCheckBox(model.showOnIncomingState, model.showOnIncomingTitleData, null, model.showOnIncomingValueData)

        val wakeOnIncomingSwitch: SwitchEx = findViewById(ViewIds.wakeOnIncomingSwitch)
        wakeOnIncomingSwitch.bindCheckBox(model.cameraState, model.alwaysOnTitle, null, model.useSystemCameraState, model.overlaysOffData)

        val autoBusyOnSilentSwitch: SwitchEx = findViewById(ViewIds.autoBusyOnSilentSwitch)
        autoBusyOnSilentSwitch.bindCheckBox(model.showOnIncomingDisplayState, model.enablePushValueData, null, model.autoAvailableData)

        val autoAvailableOnSendSwitch: SwitchEx = findViewById(ViewIds.autoAvailableOnSendSwitch)
        autoAvailableOnSendSwitch.bindCheckBox(model.dataSavingState, model.autoAvailableTitleData, null, model.startupState)

        val saveCameraPhotosSwitch: SwitchEx = findViewById(ViewIds.saveCameraPhotosSwitch)
        saveCameraPhotosSwitch.bindCheckBox(model.showOnIncomingPrefState, model.showOnIncomingTitle, null, model.showOnIncomingPrefValue)

        val useSystemCameraSwitch: SwitchEx = findViewById(ViewIds.useSystemCameraSwitch)
        useSystemCameraSwitch.bindCheckBox(model.autoBusyStateValue, model.showOnIncomingDisplayTitle, null, model.saveCameraPhotosData)

        val pushNotificationsGroup: View = findViewById(ViewIds.pushNotificationsGroup)
        pushNotificationsGroup.bindViewState(model.overlaysEnableTitle)

        val pushNotificationsSwitch: SwitchEx = findViewById(ViewIds.pushNotificationsSwitch)
        pushNotificationsSwitch.bindCheckBox(model.autoBusyPrefStateValue, model.overlaysOffTitle, null, model.overlaysOffState)

        val startOnIncomingAudioSwitch: SwitchEx = findViewById(ViewIds.startOnIncomingAudioSwitch)
        startOnIncomingAudioSwitch.bindCheckBox(model.autoBusyPrefState, model.autoBusyTitleData, null, model.pushAudioData, model.useSystemCameraData)

        val iconSize = ListViews.getDimension(R.dimen.warning_icon_size)
        // One drawable is loaded and set on both warning texts, so both always show the same icon
        // at the same size.
        val warningIconDrawable = IconHelper.loadDrawableUncached("ic_alert", IconStyle.ORANGE, iconSize, 0)
        TextViewCompat.setCompoundDrawablesRelative(findViewById(ViewIds.batteryOptimizationsWarning), warningIconDrawable, null, null, null)
        TextViewCompat.setCompoundDrawablesRelative(findViewById(ViewIds.drawOverlaysWarning), warningIconDrawable, null, null, null)

        // Buttons are no wider than the profile picture or the shorter screen side, minus the screen padding
        val activity = SeldezoBaseApplication.getInstance()
        // The smaller of the long and short sides is always the short side.
        val minDimension = Math.min(StringUtils.getLongScreenSide(activity), StringUtils.getShortScreenSide(activity))
        // Example: profile picture 200, short side 360, padding 16 gives min(200, 360) - 2*16 =
        // 168. Both buttons get this width.
        val batteryOptimizationsButtonWidth = Math.min(ListViews.getDimension(R.dimen.profile_picture_size), minDimension) -
                2 * ListViews.getDimension(R.dimen.options_screen_padding)
        ListViews.setViewWidth(findViewById<Button>(ViewIds.batteryOptimizationsButton), batteryOptimizationsButtonWidth)
        ListViews.setViewWidth(findViewById<Button>(ViewIds.drawOverlaysButton), batteryOptimizationsButtonWidth)
        // The two buttons share one listener class, and only the index argument tells them apart.
        findViewById<Button>(ViewIds.batteryOptimizationsButton).setOnClickListener(BehaviorClickListener(0, this))
        findViewById<Button>(ViewIds.drawOverlaysButton).setOnClickListener(BehaviorClickListener(1, this))

        val workingInBackgroundGroup: View = findViewById(ViewIds.workingInBackgroundGroup)
        workingInBackgroundGroup.bindViewState(model.batteryTitleData)

        val batteryOptimizationsGroup: LinearLayout = findViewById(ViewIds.batteryOptimizationsGroup)
        batteryOptimizationsGroup.bindVisibility(model.batteryValueData)

        val batteryOptimizationsWarning: TextView = findViewById(ViewIds.batteryOptimizationsWarning)
        batteryOptimizationsWarning.bindViewState(model.c2dmTitleData)

        val batteryOptimizationsButton: Button = findViewById(ViewIds.batteryOptimizationsButton)
        batteryOptimizationsButton.bindViewState(model.batteryOptimizationDisableValue)

        val drawOverlaysGroup: LinearLayout = findViewById(ViewIds.drawOverlaysGroup)
        drawOverlaysGroup.bindVisibility(model.enablePushTitle)

        val drawOverlaysWarning: TextView = findViewById(ViewIds.drawOverlaysWarning)
        drawOverlaysWarning.bindViewState(model.autoBusyTitle)

        val drawOverlaysButton: Button = findViewById(ViewIds.drawOverlaysButton)
        drawOverlaysButton.bindViewState(model.saveCameraPhotosTitle)

        val alwaysOn: SwitchEx = findViewById(ViewIds.alwaysOn)
        alwaysOn.bindCheckBox(model.backgroundWorkState, model.startupTitleData, null, model.backgroundWorkData)
    }

    /**
     * Analytics registration runs only while the screen is in the foreground. Each onResume is
     * matched by the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()

        model.registerAnalytics()
        Analytics.getAnalytics().trackScreen("/Settings/Behavior")
    }

    /**
     * This mirrors onResume. Without it, registration would stay active after the screen is
     * hidden.
     */
    override fun onPause() {
        super.onPause()
        model.unregisterAnalytics()
    }
    
    /**
     * Up navigation just closes this screen. Returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
