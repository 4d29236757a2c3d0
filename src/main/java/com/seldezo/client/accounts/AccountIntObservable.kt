package com.seldezo.client.accounts

class AccountIntObservable(config: KeyValueConfig, account: Account3) :
    IntegerSetting("historyTextMessageSize", config, account) {
    private val accountInfo: Account3 = account
    /**
     * Reads and writes go straight to the account's history text message size.
     */
    override fun getServerValue(): Int = accountInfo.historyTextMessageSize
    override fun saveValue(value: Int) = accountInfo.setHistoryTextMessageSize(value)
}
