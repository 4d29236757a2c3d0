package com.seldezo.client.accounts

import app.lib.account.Account

/**
 * Boolean setting keyed "removeAccountOnExit"; reading and saving go through the account.
 */
class ActiveAccountObservable(
    config: KeyValueConfig,
    account: Account
) : AbstractBooleanSetting("removeAccountOnExit", config, account) {
    override fun getServerValue(): Boolean? = account.isSyncing
    override fun saveValue(value: Boolean) { account.setMuted(value) }
}
