package com.seldezo.client.accounts

/**
 * Protect-history setting: it always reports its default value and saving it has no effect.
 */
class AccountBoolObservable(config: AccountSettings, account: ManagedAccount) :
    AbstractBooleanSetting("ProtectHistory", config, account) {
    /**
     * The server value is always the default, so saving changes nothing.
     */
    override val serverValue: Boolean get() = defaultValue
    override fun saveValue(value: Boolean) {}
}
