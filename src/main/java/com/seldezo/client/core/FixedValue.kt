/*
 * Setting entry that always reports the value it was built with. Writes, binding, reset, observers
 * and refresh are ignored. The name is empty, and the entry reports itself as both local and
 * synced.
 */
package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

class FixedValue<T>(fixedValue: T) : SettingEntry<T> {
    private val anyValue = fixedValue
    override val localValue = fixedValue
    override val serverValue = fixedValue
    override val defaultValue = fixedValue
    override fun bind(config: SettingsStorage) {}
    override fun reset() { }
    override fun addObserver(observer: SettingObserver) {}
    override fun removeObserver(observer: SettingObserver) {}
    override var value: T
        get() = anyValue
        set(value) {}
    override val name = ""
    override val isLocal = true
    override val isSynced = true
    override fun refresh() {}
}
