package com.seldezo.client.accounts

import com.seldezo.client.core.Loadable
import com.seldezo.client.accounts.Account
import settings.SettingObserver
import settings.SettingsStorage

/**
 * The value comes from the account unless a local override is stored in config under this
 * setting's name.
 */
abstract class AbstractSetting<T>(
    private val settingName: String,
    private val config: AccountSettings,
    private val account: Account
) : Loadable<T> {
    override val name: String get() = settingName

    override val isSynced: Boolean get() = true

    override val isLocal: Boolean get() = config.contains(settingName)

    /**
     * Setting the current server value does nothing. Any other value is saved to the account and
     * the local override is removed, so the value then reads back as the new value.
     */
    override var value: T
        get() = if (isLocal) localValue else serverValue
        set(value) {
            if (value == serverValue) {
                return
            }

            saveValue(value)
            config.remove(settingName)
        }

    /**
     * Falls back to the default when config yields null.
     */
    override val localValue: T get() = config[settingName, defaultValue] ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    override fun addObserver(observer: SettingObserver) {
        config.addObserver(this as Loadable<Any>, observer)
    }

    @Suppress("UNCHECKED_CAST")
    override fun removeObserver(observer: SettingObserver) {
        config.removeObserver(this as Loadable<Any>, observer)
    }

    @Suppress("UNCHECKED_CAST")
    override fun refresh() {
        config.add(this as Loadable<Any>)
    }

    override fun load() {}

    override fun release() {}

    override fun bind(config: SettingsStorage) {}

    override fun reset() {}

    /**
     * Получить аккаунт, соответствующий настройке.
     */
    protected open fun getAccount() = account

    protected fun getConfig() = config

    abstract fun saveValue(value: T)
}
