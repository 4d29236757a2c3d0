package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

/**
 * Boolean read from the server source, falling back to false when the snapshot has no Boolean
 * default.
 */
class ServerBooleanConfigProperty(
    config: SettingsStorage,
    name: String,
    private val defaultValues: SettingsSnapshot,
) : TypedConfigProperty<Boolean>(config, name) {

    override val localValue: Boolean
        get() = config.getBoolean(name, defaultValue, ValueSource.SERVER)

    override val defaultValue: Boolean
        get() = defaultValues.getValue(name)?.value as? Boolean ?: false
}
