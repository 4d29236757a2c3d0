package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

/**
 * Boolean setting backed by storage, with its default taken from the snapshot.
 */
class BooleanConfigProperty(
    config: SettingsStorage,
    name: String,
    private val defaultValues: SettingsSnapshot,
) : ConfigProperty<Boolean>(config, name) {
    override var value: Boolean
        get() = config.getBoolean(name, defaultValue, ValueSource.ANY)
        set(v) {
            config.setBoolean(name, v)
        }


    override val localValue: Boolean
        get() = config.getBoolean(name, defaultValue, ValueSource.LOCAL)

    override val serverValue: Boolean
        get() = config.getBoolean(name, defaultValue, ValueSource.SERVER)

    /**
     * Falls back to false when the snapshot has no entry or the entry is not a Boolean.
     */
    override val defaultValue: Boolean
        get() = defaultValues.getValue(name)?.value as? Boolean ?: false
}
