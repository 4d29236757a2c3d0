package com.seldezo.core

import com.seldezo.client.accounts.ManagedAccount
import com.seldezo.client.accounts.AccountRegistry
import com.seldezo.client.accounts.TransformEnvironment
import com.seldezo.client.core.CompletionTask
import com.seldezo.platform.AppGlobals
import app.events.Event

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.ClientSession

import org.json.JSONObject

class AccountServiceImpl : AccountService {
    companion object {
        /**
         * The sign-in a plug-in holds for its account; the client runs it instead of its own
         * sign-in while it is set. Shared by every instance.
         */
        @JvmStatic
        @Volatile
        var signInAction: (() -> Unit)? = null
            private set
    }

    override fun setSignInAction(action: (() -> Unit)?) {
        signInAction = action
    }

    /**
     * Null when there is no client, no current account, or the current account fails isValid().
     */
    override fun getCurrentAccount(): BaseAccount? {
        return AppGlobals
                .getClient()
                ?.accounts
                ?.current
                ?.run { takeIf { it.isValid() } } as? BaseAccount
    }

    override fun getAccounts(): Array<BaseAccount> {
        // Callers get their own copy of the array
        return (AppGlobals
                .getClient()
                ?.accounts
                ?.all?.filterIsInstance<BaseAccount>()?.toTypedArray()
                ?: arrayOf<BaseAccount>())
                .copyOf()
    }

    /**
     * Null when parseJson rejects the JSON. The partly filled ManagedAccount is then dropped.
     */
    override fun parseAccount(json: JSONObject): BaseAccount? {
        return ManagedAccount()
                .run { takeIf { it.parseJson(json) } }
    }

    /**
     * With no client, onComplete runs at once on the caller's thread. Otherwise it is handed to
     * CompletionTask.
     */
    override fun logout(account: BaseAccount, onComplete: (() -> Unit)?) {
        AppGlobals
                .getClient()
                ?.run { runWhenReady(CompletionTask(this, account, onComplete)) }
                ?: onComplete?.invoke()
    }

    /**
     * onComplete runs after accounts.save() once the client is ready, or at once when there is no
     * client.
     */
    override fun refreshAccounts(onComplete: (() -> Unit)?) {
        AppGlobals
                .getClient()
                ?.run {
                    runWhenReady {
                        accounts.save()
                        onComplete?.invoke()
                    }
                }
                ?: onComplete?.invoke()
    }

    /**
     * Builds new account settings on every call, with no link to any account.
     */
    override fun parseSettings(json: JSONObject): ClientSession {
        return TransformEnvironment(
                AppGlobals.getCoreSettings(),
                AppGlobals.getPersistentStorageFactory().get(),
                AppGlobals.getPowerManagerFactory().get())
                .apply { applySettings(json) }
    }

    override fun getSettings(account: BaseAccount): ClientSession {
        return AccountRegistry.getOrCreateSettings(account)
    }

    /**
     * False when there is no client, the account is already known, or add() fails. Config JSON is
     * applied only after a successful add.
     */
    override fun importAccount(account: BaseAccount, settings: ClientSession, contactsJson: JSONObject?, adhocsJson: JSONObject?): Boolean {
        var result = false
        AppGlobals
                .getClient()
                ?.accounts
                ?.takeIf { it.findAccount(account) == null && it.setAccount(account) }
                ?.also { result = true
                    contactsJson?.let { account.setExtras(it) }
                    adhocsJson?.let { account.applyServerConfig(it) }
                    // Event 66: the account list changed (the accounts pages reload it).
                    AppGlobals.getClient()?.postEvent(Event(66))
                }
        return result
    }
}
