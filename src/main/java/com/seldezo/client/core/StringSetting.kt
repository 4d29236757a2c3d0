package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

class StringSetting(config: SettingsStorage, entryName: String, private val defaultValues: SettingsSnapshot) : ConfigProperty(config, entryName) {
    /**
     * Null when the snapshot has no entry or the entry is not a String.
     */
    override fun getDefaultValue(): String? = defaultValues.getValue(getName())?.value() as? String
    /**
     * A null from storage still falls back to the default.
     */
    override fun getValue() = config.getString(getName(), getDefaultValue(), ValueSource.ANY) ?: getDefaultValue()
    override fun getLocalValue() = config.getString(getName(), getDefaultValue(), ValueSource.LOCAL) ?: getDefaultValue()
    override fun getServerValue() = config.getString(getName(), getDefaultValue(), ValueSource.SERVER) ?: getDefaultValue()
    override fun setValue(value: Any?) = config.setString(getName(), value as String?)
}
