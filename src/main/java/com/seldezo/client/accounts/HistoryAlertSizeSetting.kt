/*
 * Integer setting whose server value and saved values both use the account's historyAlertSize
 * field.
 */
package com.seldezo.client.accounts

class HistoryAlertSizeSetting(config: AccountSettings, private val account: ManagedAccount) : IntegerSetting("historyAlertSize", config, account) {
    override val serverValue: Int get() = account.historyAlertSize

    override fun saveValue(value: Int) {
        account.historyAlertSize = value
    }
}
