package com.seldezo.ui.settings.appearance

import com.seldezo.ui.settingsmodel.SettingsEnvironment

/**
 * Settings environment that also exposes a font boost value.
 */
interface AppearanceSettings : SettingsEnvironment {
    val fontBoost: Int
}
