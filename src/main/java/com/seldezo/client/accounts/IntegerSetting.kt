/*
 * Int setting base whose default is the config's stored entry for this name, else 0.
 */
package com.seldezo.client.accounts

abstract class IntegerSetting(
    name: String,
    config: AccountSettings,
    account: ManagedAccount
) : AbstractSetting<Int>(name, config, account) {
    override val defaultValue: Int
        get() = getConfig().getSettings().getValue(name)?.value as Int? ?: 0
}
