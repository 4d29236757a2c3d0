package com.seldezo.core

import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.ClientSession

import org.json.JSONObject

/**
 * Account access for core code. Completion callbacks may be null. Parse methods take raw server
 * JSON.
 */
interface AccountService {
    fun getCurrentAccount(): BaseAccount?
    fun getAccounts(): Array<BaseAccount>
    fun parseAccount(json: JSONObject): BaseAccount?
    fun logout(account: BaseAccount, onComplete: (() -> Unit)?)
    fun refreshAccounts(onComplete: (() -> Unit)?)
    fun parseSettings(json: JSONObject): ClientSession
    fun getSettings(account: BaseAccount): ClientSession
    /**
     * Contacts and adhocs JSON are optional and may be null.
     */
    fun importAccount(account: BaseAccount, settings: ClientSession, contactsJson: JSONObject?, adhocsJson: JSONObject?): Boolean
    /**
     * Sets the sign-in a plug-in holds for its account (single sign-on), or clears it with null.
     */
    fun setSignInAction(action: (() -> Unit)?)
}
