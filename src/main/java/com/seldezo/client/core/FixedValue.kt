package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

/**
 * Always returns the value given at construction. Binding, observers, writes and refresh are
 * ignored, and the name is empty.
 */
class FixedValue<T>(fixedValue: T) : SettingEntry<T> {
    private val anyValue = fixedValue
    private val localValue = fixedValue
    private val serverValue = fixedValue
    private val defaultValue = fixedValue
    override fun bind(config: SettingsStorage) {}
    override fun reset() { }
    override fun addObserver(observer: SettingObserver) {}
    override fun removeObserver(observer: SettingObserver) {}
    override fun getValue() = anyValue
    override fun getLocalValue() = localValue
    override fun getServerValue() = serverValue
    override fun getDefaultValue() = defaultValue
    override fun setValue(value: T) {}
    override fun getName() = ""
    override fun isLocal() = true
    override fun isSynced() = true
    override fun refresh() {}
}
