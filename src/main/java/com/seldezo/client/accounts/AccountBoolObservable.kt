package com.seldezo.client.accounts

/**
 * Protect-history setting: it always reports its default value and saving it has no effect.
 */
class AccountBoolObservable(config: KeyValueConfig, account: Account3) :
    AbstractBooleanSetting("ProtectHistory", config, account) {
    /**
     * The server value is always the default, so saving changes nothing.
     */
    override fun getServerValue(): Boolean?  = defaultValue
    override fun saveValue(value: Boolean) {}
}
