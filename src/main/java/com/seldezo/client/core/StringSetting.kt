/*
 * String setting backed by SettingsStorage. It reads the named entry from any, local or server
 * source, with the snapshot's default as fallback.
 */
package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

class StringSetting(config: SettingsStorage, entryName: String, private val defaultValues: SettingsSnapshot) : ConfigProperty<String>(config, entryName) {
    /**
     * Empty when the snapshot has no entry or the entry is not a String.
     */
    override val defaultValue: String get() = defaultValues.getValue(name)?.value as? String ?: ""
    override var value: String
        get() = config.getString(name, defaultValue, ValueSource.ANY) ?: defaultValue
        set(v) = config.setString(name, v)
    override val localValue: String get() = config.getString(name, defaultValue, ValueSource.LOCAL) ?: defaultValue
    override val serverValue: String get() = config.getString(name, defaultValue, ValueSource.SERVER) ?: defaultValue
}
