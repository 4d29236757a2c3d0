/*
 * Integer setting whose server value and saved values both use the account's historyAdminSize
 * field.
 */
package com.seldezo.client.accounts

class HistoryAdminSizeSetting(config: AccountSettings, private val account: ManagedAccount) : IntegerSetting("historyAdminSize", config, account) {
    override val serverValue: Int get() = account.historyAdminSize

    override fun saveValue(value: Int) {
        account.historyAdminSize = value
    }
}
