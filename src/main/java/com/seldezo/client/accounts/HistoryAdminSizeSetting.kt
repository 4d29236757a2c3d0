package com.seldezo.client.accounts

class HistoryAdminSizeSetting(config: AccountSettings, private val account2: Account3) : IntegerSetting("historyAdminSize", config, account2) {
    /**
     * Reads and writes the account field directly, so saving notifies the account listener.
     */
    override val serverValue: Int get() = account2.historyAdminSize

    override fun saveValue(value: Int) {
        account2.historyAdminSize = value
    }
}
