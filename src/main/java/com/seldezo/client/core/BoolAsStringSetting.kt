/*
 * Presents a Boolean setting as one of two fixed strings. Storage binding, reset, observers,
 * refresh, the name and the local and synced flags all pass straight to the wrapped entry. Only
 * the values are translated: true reads as yes and false as no. For example, with yes "on" and no
 * "off", a wrapped false reads as "off".
 */
package com.seldezo.client.core

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage

class BoolAsStringSetting(private val yes: String, private val no: String, private val wrapped: SettingEntry<Boolean>) : SettingEntry<String> {
    override fun bind(config: SettingsStorage) = wrapped.bind(config)
    override fun reset() = wrapped.reset()
    override fun addObserver(observer: SettingObserver) = wrapped.addObserver(observer)
    override fun removeObserver(observer: SettingObserver) = wrapped.removeObserver(observer)
    override fun refresh() = wrapped.refresh()
    override val name get() = wrapped.name
    override val isLocal get() = wrapped.isLocal
    override val isSynced get() = wrapped.isSynced
    override val defaultValue get() = if (wrapped.defaultValue) yes else no
    override val localValue get() = if (wrapped.localValue) yes else no
    override val serverValue get() = if (wrapped.serverValue) yes else no

    /**
     * Any string other than yes or no stores the wrapped default. Matching is exact and
     * case-sensitive.
     */
    override var value: String
        get() = if (wrapped.value) yes else no
        set(value) {
            // If yes and no are the same string, the first branch wins, so assigning that string
            // always stores true.
            when (value) {
                yes -> wrapped.value = true
                no -> wrapped.value = false
                else -> wrapped.value = wrapped.defaultValue
            }
        }
}
