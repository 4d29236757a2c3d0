package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

/**
 * Read-only setting. Writes are ignored, the server value is the default, and it never reports as
 * synced.
 */
abstract class TypedConfigProperty<T>(protected val config: SettingsStorage, override val name: String) : SettingEntry<T> {
    override var value: T
        get() = localValue
        set(value) {}


    override val serverValue: T
        get() = defaultValue

    override fun reset() {
        config.register(this)
    }

    override fun addObserver(observer: SettingObserver) {
        config.addObserver(this, observer)
    }

    override fun removeObserver(observer: SettingObserver) {
        config.removeObserver(this, observer)
    }

    override fun bind(config: SettingsStorage) {}

    override val isLocal: Boolean
        get() = config.isSet(name)
    override val isSynced: Boolean
        get() = false

    override fun refresh() {}
}
