/*
 * Integer setting keyed "historyTextMessageSize" whose server value is read from and saved
 * straight to the account's historyTextMessageSize field.
 */
package com.seldezo.client.accounts

class AccountIntObservable(config: AccountSettings, account: ManagedAccount) :
    IntegerSetting("historyTextMessageSize", config, account) {
    private val accountInfo: ManagedAccount = account
    override val serverValue: Int get() = accountInfo.historyTextMessageSize
    override fun saveValue(value: Int) { accountInfo.historyTextMessageSize = value }
}
