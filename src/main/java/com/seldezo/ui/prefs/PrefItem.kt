/*
 * Supplies the shared default behaviour for settings entries: they are not local, they are synced,
 * and bind and refresh do nothing. It also owns an observer list that subclasses notify after they
 * write their value. Every access to the list synchronizes on the list itself, so observers can be
 * added, removed or notified from different threads.
 */
package com.seldezo.ui.prefs

import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsStorage
import com.seldezo.core.KeyValueStore

/**
 * PREF ITEM
 */
abstract class PrefItem<T> : SettingEntry<T> {
    override val isLocal: Boolean
        get() = false

    override val isSynced: Boolean
        get() = true

    override fun bind(config: SettingsStorage) {
    }

    override fun refresh() {
    }

    override fun reset() {
        // Drops all observers. A subclass that overrides reset without calling super, as
        // FontBoostPref does, keeps them.
        synchronized(observers) { observers.clear() }
    }

    override fun removeObserver(observer: SettingObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    override fun addObserver(observer: SettingObserver) {
        synchronized(observers) {
            // Adding the same observer twice has no effect, so each observer receives only one
            // onChanged call per notification.
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }
    }

    // --- PROTECTED

    /** The storage to read and save the setting value from and to. */
    var storage: KeyValueStore? = null

    /**
     * onChanged runs while the list lock is held, so another thread's addObserver or
     * removeObserver waits until every observer has returned.
     */
    protected fun notifyObservers() {
        synchronized(observers) {
            for (o in observers) {
                o.onChanged()
            }
        }
    }

    // --- PRIVATE

    private val observers = ArrayList<SettingObserver>()
}
