package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

/**
 * Base for a setting stored under its own name in the given storage. The storage is fixed at
 * construction, so bind does nothing.
 */
abstract class ConfigProperty<T>(protected val config: SettingsStorage, override val name: String) :
    SettingEntry<T> {
    /**
     * Registers the property with its storage.
     */
    override fun reset() {
        config.register(this)
    }

    override fun addObserver(observer: SettingObserver) {
        config.addObserver(this, observer)
    }

    override fun bind(config: SettingsStorage) {}

    /**
     * Local means the storage has the key set. Synced means the storage has the key at all.
     */
    override val isLocal: Boolean
        get() = config.isSet(name)
    override val isSynced: Boolean
        get() = config.hasKey(name)

    override fun refresh() {
        // Removes the stored key.
        config.remove(name)
    }

    override fun removeObserver(observer: SettingObserver) {
        config.removeObserver(this, observer)
    }
}
