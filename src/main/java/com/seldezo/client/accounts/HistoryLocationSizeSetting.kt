package com.seldezo.client.accounts

class HistoryLocationSizeSetting(config: AccountSettings, private val account8: Account3) : IntegerSetting("historyLocationSize", config, account8) {
    /**
     * Reads and writes the account field directly, so saving notifies the account listener.
     */
    override val serverValue: Int get() = account8.historyLocationSize

    override fun saveValue(value: Int) {
        account8.historyLocationSize = value
    }
}
