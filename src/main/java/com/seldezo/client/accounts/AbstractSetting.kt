package com.seldezo.client.accounts

import com.seldezo.client.core.Loadable
import shared.lib.account.Account
import settings.SettingObserver
import shared.lib.settings.SettingsConfig

/**
 * The value comes from the account unless a local override is stored in config under this
 * setting's name.
 */
abstract class AbstractSetting<T>(
    private val settingName: String,
    private val config: AccountSettings,
    private val account: Account
) : Loadable<T> {
    override fun getName() = settingName

    override fun isSynced() = true

    override fun isLocal() = config.contains(settingName)

    override fun getValue(): T = if (isLocal()) getLocalValue() else getServerValue()

    /**
     * Falls back to the default when config yields null.
     */
    override fun getLocalValue(): T = config.getValue2(settingName, getDefaultValue()) ?: getDefaultValue()

    /**
     * Setting the current server value does nothing. Any other value is saved to the account and
     * the local override is removed, so getValue then returns the new value.
     */
    override fun setValue(value: T) {
        if (value == getServerValue()) {
            return
        }

        saveValue(value)
        config.remove(settingName)
    }

    override fun addObserver(observer: SettingObserver) {
        config.addObserver(this, observer)
    }

    override fun removeObserver(observer: SettingObserver) {
        config.removeObserver(this, observer)
    }

    override fun invalidate() {
        config.invalidate(this)
    }

    override fun load() {}

    override fun release() {}

    override fun bindConfig(config: SettingsConfig) {}

    override fun commit() {}

    /**
     * Получить аккаунт, соответствующий настройке.
     */
    protected open fun getAccount() = account

    protected fun getConfig() = config

    abstract fun saveValue(value: T)
}
