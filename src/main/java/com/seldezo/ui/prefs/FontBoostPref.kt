/*
 * Provides an Int font-boost setting under the key "fontBoost" that can come from two places: a
 * SettingsStorage config bound at run time, or the KeyValueStore from PrefItem. Reads prefer the
 * config whenever it has the key set; writes only ever go to the KeyValueStore. The pref also
 * registers itself on the config, so a change there is passed on to this pref's own observers
 * through onChanged.
 */
package com.seldezo.ui.prefs

import settings.SettingObserver
import settings.SettingsStorage
import settings.ValueSource
import com.seldezo.core.KeyValueStore

/**
 * FONT BOOST PREF
 */
class FontBoostPref : PrefItem<Int>(), SettingObserver {
    override val name: String
        get() = key

    /**
     * Until bind runs, config is null, so isLocal is false and localValue returns the default of
     * 0.
     */
    override fun bind(config: SettingsStorage) {
        this.config = config
        config.addObserver(this, this)
        // If the config already holds the key, observers are told at once, because value now comes
        // from the config.
        if (isLocal) {
            notifyObservers()
        }
    }

    /**
     * config is not cleared either, so isLocal keeps reading the bound storage after a reset.
     */
    override fun reset() {
        // Observers are kept across resets.
    }

    /**
     * Example: the config has fontBoost set to 5 and storage holds 2, so value reads 5. Assigning
     * 3 writes 3 to storage, but value still reads 5 for as long as the config has the key set.
     */
    override var value: Int
        get() = if (isLocal) this.localValue else this.serverValue
        set(value) {
            setBoost(value)
        }

    override val isLocal: Boolean
        get() {
            return this.config?.isSet(key) ?: false
        }

    override val defaultValue: Int
        get() = 0

    override fun onChanged() {
        notifyObservers()
    }

    override val localValue: Int
        get() {
            // Reads from the config with ValueSource.SERVER, and falls back to 0 when no config is
            // bound.
            return this.config?.getInt(key, defaultValue, ValueSource.SERVER) ?: defaultValue
        }

    override val serverValue: Int
        get() {
            val s: KeyValueStore? = storage
            return s?.getInt2(key, defaultValue) ?: defaultValue
        }

    /**
     * Sets the server-value.
     */
    fun setBoost(value: Int) {
        // The comparison is against the stored value, not value. With storage at 2 and a config
        // override of 5, setBoost(2) does nothing, while setBoost(5) writes and notifies even
        // though value stays 5.
        if (this.serverValue != value) {
            storage?.setInt(key, value)
            notifyObservers()
        }
    }

    // --- PRIVATE

    private val key = "fontBoost"
    private var config: SettingsStorage? = null
}
