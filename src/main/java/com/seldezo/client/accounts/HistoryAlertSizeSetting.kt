package com.seldezo.client.accounts

class HistoryAlertSizeSetting(config: AccountSettings, private val account3: Account3) : IntegerSetting("historyAlertSize", config, account3) {
    /**
     * Reads and writes the account field directly, so saving notifies the account listener.
     */
    override val serverValue: Int get() = account3.historyAlertSize

    override fun saveValue(value: Int) {
        account3.historyAlertSize = value
    }
}
