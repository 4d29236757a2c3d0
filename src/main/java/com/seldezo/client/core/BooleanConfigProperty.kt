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
) : ConfigProperty<Any?>(config, name) {
    override var value: Any?
        get() = config.getBoolean(name, defaultValue, ValueSource.ANY)
        set(v) {
            // Any value that is not a Boolean throws ClassCastException here before anything is
            // stored.
            v as Boolean
            config.setBoolean(name, v)
        }


    override val localValue: Any?
        get() = config.getBoolean(name, defaultValue, ValueSource.SERVER)

    override val serverValue: Any?
        get() = config.getBoolean(name, defaultValue, ValueSource.LOCAL)

    /**
     * Falls back to false when the snapshot has no entry or the entry is not a Boolean.
     */
    override val defaultValue: Boolean
        get() = defaultValues.getValue(name)?.value as? Boolean ?: false
}
