package com.seldezo.client.accounts

class DefaultChannelNameSetting(config: AccountSettings, private val account4: Account3) : AbstractSetting<String>("defaultChannelName", config, account4) {
    override fun getDefaultValue() = ""

    /**
     * A null channel name reads as an empty string, matching the default.
     */
    override fun getServerValue() = account4.defaultChannelName ?: ""

    override fun saveValue(value: String) {
        account4.defaultChannelName = value
    }
}
