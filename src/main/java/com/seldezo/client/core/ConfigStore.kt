package com.seldezo.client.core

import settings.SettingObserver
import settings.SettingsChangeListener
import settings.SettingsCatalog

/**
 * Combines SettingsCatalog, ServerSettings and the named settings of ConfigProvider into one type,
 * with the observers that hear every change of a setting.
 */
interface ConfigStore : SettingsCatalog, ServerSettings, ConfigProvider {
    fun getObservers(): MutableSet<SettingObserver>
    fun addListener(observer: SettingsChangeListener)
    fun removeListener(observer: SettingsChangeListener)
}
