package com.seldezo.client.accounts

abstract class IntegerSetting(
    name: String,
    config: AccountSettings,
    account: Account3
) : AbstractSetting<Int>(name, config, account) {
    /**
     * The default is the registered entry of the same name, or 0 when it is absent or null.
     */
    override fun getDefaultValue(): Int =
        getConfig().settings.getValue(getName())?.getValue() as Int? ?: 0
}
