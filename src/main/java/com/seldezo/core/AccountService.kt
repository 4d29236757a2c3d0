package com.seldezo.core

import com.seldezo.client.accounts.Account2
import com.seldezo.client.core.ClientSession

import org.json.JSONObject

/**
 * Account access for core code. Completion callbacks may be null. Parse methods take raw server
 * JSON.
 */
interface AccountService {
    fun getCurrentAccount(): Account2?
    fun getAccounts(): Array<Account2>
    fun parseAccount(json: JSONObject): Account2?
    fun logout(account: Account2, onComplete: (() -> Unit)?)
    fun refreshAccounts(onComplete: (() -> Unit)?)
    fun parseSettings(json: JSONObject): ClientSession
    fun getSettings(account: Account2): ClientSession
    /**
     * Contacts and adhocs JSON are optional and may be null.
     */
    fun importAccount(account: Account2, settings: ClientSession, contactsJson: JSONObject?, adhocsJson: JSONObject?): Boolean
    /**
     * Sets the sign-in a plug-in holds for its account (single sign-on), or clears it with null.
     */
    fun setSignInAction(action: (() -> Unit)?)
}
