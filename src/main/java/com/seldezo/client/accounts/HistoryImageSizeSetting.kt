/*
 * Integer setting whose server value and saved values both use the account's historyImageSize
 * field.
 */
package com.seldezo.client.accounts

class HistoryImageSizeSetting(config: AccountSettings, private val account: ManagedAccount) : IntegerSetting("historyImageSize", config, account) {
    override val serverValue: Int get() = account.historyImageSize

    override fun saveValue(value: Int) {
        account.historyImageSize = value
    }
}
