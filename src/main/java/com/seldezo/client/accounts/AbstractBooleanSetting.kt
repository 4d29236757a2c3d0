/*
 * Boolean setting base whose default is the config's stored entry for this name, or false when
 * missing.
 */
package com.seldezo.client.accounts

import com.seldezo.client.accounts.Account
abstract class AbstractBooleanSetting(
    name: String,
    config: AccountSettings,
    account: Account
) : AbstractSetting<Boolean>(name, config, account) {
    override val defaultValue: Boolean
        get() = getConfig().getSettings().getValue(name)?.value as Boolean? ?: false
}
