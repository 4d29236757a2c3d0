/*
 * Integer setting whose server value and saved values both use the account's historyLocationSize
 * field directly.
 */
package com.seldezo.client.accounts

class HistoryLocationSizeSetting(config: AccountSettings, private val account: ManagedAccount) : IntegerSetting("historyLocationSize", config, account) {
    override val serverValue: Int get() = account.historyLocationSize

    override fun saveValue(value: Int) {
        account.historyLocationSize = value
    }
}
