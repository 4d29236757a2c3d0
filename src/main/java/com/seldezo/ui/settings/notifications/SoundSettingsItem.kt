/*
 * Holds what one sound setting needs: a text key, two optional Boolean entries, the selected-sound
 * entry and a test action.
 */
package com.seldezo.ui.settings.notifications

import settings.SettingEntry

class SoundSettingsItem(
        val localizationKey: String,
        val enabledEntry: SettingEntry<Boolean>?,
        val secondaryEntry: SettingEntry<Boolean>?,
        val selectedSound: SettingEntry<String>,
        val test: () -> Unit
)
