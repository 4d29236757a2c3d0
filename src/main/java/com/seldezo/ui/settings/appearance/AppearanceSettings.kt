package com.seldezo.ui.settings.appearance

import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * Settings environment that also tells the screen's current orientation.
 */
interface AppearanceSettings : SettingsEnvironment {
    fun getCurrentOrientation(): Int
}
