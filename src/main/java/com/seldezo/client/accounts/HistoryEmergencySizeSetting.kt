package com.seldezo.client.accounts

class HistoryEmergencySizeSetting(config: AccountSettings, private val account5: Account3) : IntegerSetting("historyEmergencySize", config, account5) {
    /**
     * Reads and writes the account field directly, so saving notifies the account listener.
     */
    override val serverValue: Int get() = account5.historyEmergencySize

    override fun saveValue(value: Int) {
        account5.historyEmergencySize = value
    }
}
