package com.seldezo.client.accounts

import shared.lib.account.Account

abstract class AbstractBooleanSetting(
    name: String,
    config: AccountSettings,
    account: Account
) : AbstractSetting<Boolean>(name, config, account) {
    /**
     * The default is the registered entry of the same name, or false when it is absent or null.
     */
    override fun getDefaultValue(): Boolean =
        getConfig().settings.getValue(getName())?.getValue() as Boolean? ?: false
}
