/*
 * Boolean setting keyed "removeAccountOnExit" that reports the account's isSyncing flag and saves
 * by calling setMuted on the account.
 */
package com.seldezo.client.accounts

import com.seldezo.client.accounts.Account
class ActiveAccountObservable(
    config: AccountSettings,
    account: Account
) : AbstractBooleanSetting("removeAccountOnExit", config, account) {
    override val serverValue: Boolean get() = getAccount().isSyncing
    override fun saveValue(value: Boolean) { getAccount().setMuted(value) }
}
