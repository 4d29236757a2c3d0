package com.seldezo.core

import com.seldezo.client.accounts.Account3
import com.seldezo.client.accounts.AccountRegistry
import com.seldezo.client.accounts.SettingsStore
import com.seldezo.client.core.CompletionTask
import com.seldezo.platform.AppGlobals

import com.seldezo.client.accounts.Account2
import com.seldezo.client.accounts.AccountSettings

import org.json.JSONObject

class AccountServiceImpl : AccountService {

    /**
     * Null when there is no client, no current account, or the current account fails isValid().
     */
    override fun getCurrentAccount(): Account2? {
        return AppGlobals
                .getClient()
                ?.accounts
                ?.getCurrent()
                ?.run { takeIf { it.isValid() } }
    }

    override fun getAccounts(): Array<Account2> {
        // Callers get their own copy of the array
        return (AppGlobals
                .getClient()
                ?.accounts
                ?.all
                ?: arrayOf<Account2>())
                .copyOf()
    }

    /**
     * Null when parseJson rejects the JSON. The partly filled Account3 is then dropped.
     */
    override fun parseAccount(json: JSONObject): Account2? {
        return Account3()
                .run { takeIf { it.parseJson(json) } }
    }

    /**
     * With no client, onComplete runs at once on the caller's thread. Otherwise it is handed to
     * CompletionTask.
     */
    override fun logout(account: Account2, onComplete: (() -> Unit)?) {
        AppGlobals
                .getClient()
                ?.run { runWhenReady(CompletionTask(this, account, onComplete)) }
                ?: onComplete?.invoke()
    }

    /**
     * onComplete runs after accounts.save() inside runWithAccount, or at once when there is no
     * client.
     */
    override fun refreshAccounts(onComplete: (() -> Unit)?) {
        AppGlobals
                .getClient()
                ?.run {
                    runWithAccount(account) {
                        accounts.save()
                        onComplete?.invoke()
                    }
                }
                ?: onComplete?.invoke()
    }

    /**
     * Builds a new SettingsStore on every call, with no link to any account.
     */
    override fun parseSettings(json: JSONObject): AccountSettings {
        return SettingsStore(
                AppGlobals.getCoreSettings(),
                AppGlobals.getPersistentStorageFactory().get(),
                AppGlobals.getPowerManagerFactory().get())
                .apply { applySettings(json) }
    }

    override fun getSettings(account: Account2): AccountSettings {
        return AccountRegistry.getOrCreateSettings(account)
    }

    /**
     * False when there is no client, the account is already known, or add() fails. Config JSON is
     * applied only after a successful add.
     */
    override fun importAccount(account: Account2, settings: AccountSettings, contactsJson: JSONObject?, adhocsJson: JSONObject?): Boolean {
        var result = false
        AppGlobals
                .getClient()
                ?.accounts
                ?.takeIf { it.find(account) == null && it.add(account) }
                ?.also { result = true
                    contactsJson?.let { account.setConfig(it) }
                    adhocsJson?.let { account.applyServerConfig(it) }
                }
        return result
    }
}
