/*
 * Integer setting whose server value and saved values both use the account's historyEmergencySize
 * field directly.
 */
package com.seldezo.client.accounts

class HistoryEmergencySizeSetting(config: AccountSettings, private val account: ManagedAccount) : IntegerSetting("historyEmergencySize", config, account) {
    override val serverValue: Int get() = account.historyEmergencySize

    override fun saveValue(value: Int) {
        account.historyEmergencySize = value
    }
}
