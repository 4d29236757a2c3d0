/*
 * Integer retention setting that also watches two Boolean entries, protectHistory and
 * sharedDevice. While either is true, the setting reports itself local. Once the setting is
 * loaded, any change reported by either entry removes the stored local override through onChanged.
 */
package com.seldezo.client.accounts

import settings.SettingEntry
import settings.SettingObserver

class HistoryRetentionSetting(
    config: AccountSettings,
    private val account: ManagedAccount,
    private val protectHistory: SettingEntry<Boolean>,
    private val sharedDevice: SettingEntry<Boolean>
) : IntegerSetting("historyRetention", config, account), SettingObserver {
    override val serverValue: Int get() = account.historyRetention

    /**
     * Counts load calls that have not been released. The two observers are added only on the step
     * from 0 to 1 and removed on the step from 1 to 0.
     */
    private var refCount = 0

    override fun saveValue(value: Int) {
        account.historyRetention = value
    }

    override val localValue: Int get() = getConfig()[name, defaultValue]

    override val isLocal: Boolean get() = super.isLocal || protectHistory.value || sharedDevice.value

    override fun load() {
        if (++refCount == 1) {
            protectHistory.addObserver(this)
            sharedDevice.addObserver(this)
        }
    }

    override fun release() {
        if (--refCount == 0) {
            protectHistory.removeObserver(this)
            sharedDevice.removeObserver(this)
        }
    }

    // A shared device forces -1 and protected history forces -2 unless a local value is stored
    override var value: Int
        get() = when {
        // Example: with no stored entry and both flags true, this yields -1, because sharedDevice
        // is checked before protectHistory.
        getConfig().contains(name) -> localValue
        sharedDevice.value -> -1
        protectHistory.value -> -2
        else -> serverValue
    }
        set(value) {
            if (value == serverValue) {
                return
            }
            saveValue(value)
            getConfig().remove(name)
        }

    override fun onChanged() {
        getConfig().remove(name)
    }
}
