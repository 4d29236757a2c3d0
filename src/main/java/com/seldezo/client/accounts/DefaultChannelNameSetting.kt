/*
 * String setting tied to the account's defaultChannelName. Both a null name on the account and the
 * default read as empty.
 */
package com.seldezo.client.accounts

class DefaultChannelNameSetting(config: AccountSettings, private val account: ManagedAccount) : AbstractSetting<String>("defaultChannelName", config, account) {
    override val defaultValue: String get() = ""

    override val serverValue: String get() = account.defaultChannelName ?: ""

    override fun saveValue(value: String) {
        account.defaultChannelName = value
    }
}
