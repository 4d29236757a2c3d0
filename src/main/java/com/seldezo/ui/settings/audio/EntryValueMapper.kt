package com.seldezo.ui.settings.audio

import settings.SettingEntry

internal class EntryValueMapper(private val model: AudioSettingsViewModel) : (SettingEntry<Int>) -> Any? {
    /**
     * The stored mode is turned into a position with modeToIndex.
     */
    override fun invoke(entry: SettingEntry<Int>) = model.modeToIndex(entry.value)
}
