/*
 * Integer setting keyed "historyVoiceSize" that defaults to 256 and reads and writes the account's
 * historyVoiceSize field as its server value.
 */
package com.seldezo.client.accounts

class AccountLevelObservable(config: AccountSettings, account: ManagedAccount) :
    AbstractSetting<Int>("historyVoiceSize", config, account) {
    private val accountInfo: ManagedAccount = account
    override val defaultValue: Int get() = 256
    override val serverValue: Int get() = accountInfo.historyVoiceSize
    override fun saveValue(value: Int) { accountInfo.historyVoiceSize = value }
}
