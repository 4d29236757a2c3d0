package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

/**
 * Presents a Boolean setting with every value inverted. Name, observers and storage state pass
 * through unchanged.
 */
class NegatedConfigProperty(private val wrapped: SettingEntry<Boolean>) : SettingEntry<Boolean> {
    override val name: String
        get() = wrapped.name

    override fun reset() {
        wrapped.reset()
    }

    override fun addObserver(observer: SettingObserver) {
        wrapped.addObserver(observer)
    }

    override fun removeObserver(observer: SettingObserver) {
        wrapped.removeObserver(observer)
    }

    override fun bind(config: SettingsStorage) {
        wrapped.bind(config)
    }

    override val isLocal: Boolean
        get() = wrapped.isLocal
    override val isSynced: Boolean
        get() = wrapped.isSynced

    override fun refresh() {
        wrapped.refresh()
    }

    override var value: Boolean
        get() = !wrapped.value
        set(v) {
            // The wrapped setting stores the opposite value.
            wrapped.value = !v
        }

    override val serverValue: Boolean
        get() = !wrapped.serverValue

    override val localValue: Boolean
        get() = !wrapped.localValue

    override val defaultValue: Boolean
        get() = !wrapped.defaultValue

}
