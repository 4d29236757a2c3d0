package com.seldezo.ui.shifts

import com.seldezo.client.accounts.AbstractBooleanSetting
import com.seldezo.client.accounts.AccountSettings
import com.seldezo.client.core.ClientSession
import com.seldezo.client.accounts.Account

/**
 * Whether an account is used on a shared device (shifts). The account's own value is kept in its
 * settings store; a local override in config wins over it, as for every account setting.
 */
class SharedDeviceAccountSetting(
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
        const val NAME = "enableSharedDeviceAccounts"
    }
}
