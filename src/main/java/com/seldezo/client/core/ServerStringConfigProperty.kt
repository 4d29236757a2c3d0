package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

/**
 * String read from the server source, falling back to the snapshot default.
 */
class ServerStringConfigProperty(config: SettingsStorage, name: String, private val defaultValues: SettingsSnapshot) : TypedConfigProperty<String>(config, name) {

    override val localValue: String
        get() = config.getString(name, defaultValue, ValueSource.SERVER) ?: defaultValue

    override val defaultValue: String
        get() = defaultValues.getValue(name)?.value as? String ?: ""
}
