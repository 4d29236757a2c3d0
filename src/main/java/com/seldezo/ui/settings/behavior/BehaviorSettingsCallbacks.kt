/*
 * Extends the settings environment with battery optimization checks and with checks and a request
 * for drawing over other apps.
 */
package com.seldezo.ui.settings.behavior

import com.seldezo.ui.settingsmodel.SettingsEnvironment

interface BehaviorSettingsCallbacks : SettingsEnvironment {
    fun isBatteryOptimizationOn(): Boolean
    fun isDrawOverlaysOff(): Boolean
    fun requestDrawOverlays()
    fun canDrawOverlays(): Boolean
}
