package com.seldezo.client.accounts

class DefaultChannelNameSetting(config: AccountSettings, private val account4: Account3) : AbstractSetting<String>("defaultChannelName", config, account4) {
    override val defaultValue: String get() = ""

    /**
     * A null channel name reads as an empty string, matching the default.
     */
    override val serverValue: String get() = account4.defaultChannelName ?: ""

    override fun saveValue(value: String) {
        account4.defaultChannelName = value
    }
}
