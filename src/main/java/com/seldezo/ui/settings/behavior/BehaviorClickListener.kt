package com.seldezo.ui.settings.behavior

import android.content.Intent
import android.provider.Settings
import android.view.View

/**
 * Index 0 opens the system's battery optimization settings; index 1 asks for the draw-over-apps
 * permission.
 */
internal class BehaviorClickListener(private val index: Int, private val activity: SettingsBehaviorActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (index) {
            0 -> activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            1 -> SettingsBehaviorDelegate().requestDrawOverlays()
        }
    }
}
