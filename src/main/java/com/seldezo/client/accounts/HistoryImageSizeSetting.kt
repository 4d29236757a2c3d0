package com.seldezo.client.accounts

class HistoryImageSizeSetting(config: AccountSettings, private val account7: Account3) : IntegerSetting("historyImageSize", config, account7) {
    /**
     * Reads and writes the account field directly, so saving notifies the account listener.
     */
    override val serverValue: Int get() = account7.historyImageSize

    override fun saveValue(value: Int) {
        account7.historyImageSize = value
    }
}
