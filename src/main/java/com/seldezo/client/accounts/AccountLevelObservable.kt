package com.seldezo.client.accounts

class AccountLevelObservable(config: KeyValueConfig, account: Account3) :
    AbstractSetting("historyVoiceSize", config, account) {
    private val accountInfo: Account3 = account
    /**
     * Fixed default of 256 for "historyVoiceSize"; reads and saves use the account.
     */
    override fun getDefaultValue(): Int = 256
    override fun getServerValue(): Int = accountInfo.historyVoiceSize
    override fun saveValue(value: Int) = accountInfo.setHistoryVoiceSize(value)
}
