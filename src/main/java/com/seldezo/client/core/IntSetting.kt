/*
 * Integer setting backed by SettingsStorage. Each read asks storage for the named entry from any,
 * local or server source. The fallback is the snapshot's default, which becomes 0 when the entry
 * is missing or is not an Int.
 */
package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

class IntSetting(config: SettingsStorage, entryName: String, private val defaultValues: SettingsSnapshot) : ConfigProperty<Int>(config, entryName) {
    override val defaultValue: Int get() = defaultValues.getValue(name)?.value as? Int ?: 0
    override var value: Int
        get() = config.getInt(name, defaultValue, ValueSource.ANY)
        set(v) = config.setInt(name, v)
    override val localValue: Int get() = config.getInt(name, defaultValue, ValueSource.LOCAL)
    override val serverValue: Int get() = config.getInt(name, defaultValue, ValueSource.SERVER)
}
