package com.seldezo.client.accounts

import com.seldezo.client.core.ClientSession

/**
 * Whether the user may switch between accounts. The account's own value is kept in its settings
 * store; a local override in config wins over it, as for every account setting.
 */
class AccountSwitchingSetting(
    config: AccountSettings,
    account: Account,
    private val store: ClientSession
) : AbstractBooleanSetting(NAME, config, account) {

    override val serverValue: Boolean
        get() = store.getBoolean(NAME, defaultValue)

    override fun saveValue(value: Boolean) {
        store.putBoolean(NAME, value)
    }

    private companion object {
        const val NAME = "enableAccountSwitching"
    }
}
