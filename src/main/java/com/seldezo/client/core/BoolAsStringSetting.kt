package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

/**
 * Shows a Boolean setting as one of two strings, true as yes and false as no. Every other call
 * passes straight to the wrapped entry.
 */
class BoolAsStringSetting(private val yes: String, private val no: String, private val wrapped: SettingEntry<Boolean>) : SettingEntry<String?> {
    override fun bind(config: SettingsStorage) = wrapped.bind(config)
    override fun reset() = wrapped.reset()
    override fun addObserver(observer: SettingObserver) = wrapped.addObserver(observer)
    override fun removeObserver(observer: SettingObserver) = wrapped.removeObserver(observer)
    override fun refresh() = wrapped.refresh()
    override fun getName() = wrapped.getName()
    override fun isLocal() = wrapped.isLocal()
    override fun isSynced() = wrapped.isSynced()
    override fun getDefaultValue() = if (wrapped.getDefaultValue()) yes else no
    override fun getValue() = if (wrapped.getValue()) yes else no
    override fun getLocalValue() = if (wrapped.getLocalValue()) yes else no
    override fun getServerValue() = if (wrapped.getServerValue()) yes else no

    /**
     * Null, or any string other than yes or no, stores the wrapped default. Matching is exact and
     * case-sensitive.
     */
    override fun setValue(value: String?) {
        if (value == null) {
            wrapped.setValue(wrapped.getDefaultValue())
        } else {
            when (value) {
                yes -> wrapped.setValue(true)
                no -> wrapped.setValue(false)
                else -> wrapped.setValue(wrapped.getDefaultValue())
            }
        }
    }
}
