package com.seldezo.client.core

import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource

class IntSetting(config: SettingsStorage, entryName: String, private val defaultValues: SettingsSnapshot) : ConfigProperty(config, entryName) {
    /**
     * Falls back to 0 when the snapshot has no entry or its value is not an Int.
     */
    override fun getDefaultValue(): Int = defaultValues.getValue(getName())?.value() as? Int ?: 0
    override fun getValue() = config.getInt(getName(), getDefaultValue(), ValueSource.ANY)
    override fun getLocalValue() = config.getInt(getName(), getDefaultValue(), ValueSource.LOCAL)
    override fun getServerValue() = config.getInt(getName(), getDefaultValue(), ValueSource.SERVER)
    /**
     * Throws on null or a non-Number; toInt truncates fractions.
     */
    override fun setValue(value: Any?) = config.setInt(getName(), (value as Number).toInt())
}
