/*
 * Contract for a collection of accounts: finding accounts by username and network URL or by device
 * identifier, exposing the current and active account, and handing out SettingEntry objects for
 * status, history sizes and several flags. Most setting accessors take no argument, while the
 * muted and signed-in settings are requested for a given account. The only member with a body,
 * getCurrentAccount, prefers activeAccount and falls back to current. It also declares save,
 * reload and load, which takes a JSONObject.
 */
package com.seldezo.client.accounts

import com.seldezo.client.accounts.Account
import app.cache.RefCountedHandle
import app.cache.UserInfo
import settings.SettingEntry
import org.json.JSONObject

/**
 * The list of accounts.
 */
interface AccountList {
    fun get(username: String, networkUrl: String): Account?
    fun get(deviceUniqueIdentifier: String): Account?
    val count: Int
    val all: Array<Account>
    fun findAccount(account: Account?): Account?
    val current: Account?
    fun soloSetting(): SettingEntry<Int>
    fun customStatusSetting(): SettingEntry<String>
    fun historyAdminSetting(): SettingEntry<Int>
    fun historyTextSetting(): SettingEntry<Int>
    fun historyImageSetting(): SettingEntry<Int>
    fun historyVoiceSetting(): SettingEntry<Int>
    fun historyLocationSetting(): SettingEntry<Int>
    fun historyEmergencySetting(): SettingEntry<Int>
    fun removeOnExitSetting(): SettingEntry<Boolean>
    fun protectHistorySetting(): SettingEntry<Boolean>
    fun updateStatus(status: Int, solo: Boolean): Boolean
    /**
     * A null result here is what makes getCurrentAccount fall back to current.
     */
    fun activeAccount(): Account?
    fun statusSetting(): SettingEntry<Int>
    /**
     * Unlike the argument-free setting accessors above, this returns a setting tied to the given
     * account.
     */
    fun mutedSetting(account: Account): SettingEntry<Boolean>
    /**
     * Whether the account stays signed in on this shared device (a shift keeps it); per account.
     */
    fun getSignedIn(account: Account?): SettingEntry<Boolean>
    /**
     * The account in use: the first active account, else the current one.
     */
    fun getCurrentAccount(): Account? = activeAccount() ?: current
    /**
     * Whether the user may switch to another account.
     */
    fun getAccountSwitchingEnabled(): SettingEntry<Boolean>
    fun contains(account: Account): Boolean
    fun removeAccount(account: Account): Boolean
    fun setProfile(profile: UserInfo?): Boolean
    fun setCustomStatus(customStatus: String): Boolean
    fun updatePassword(password: String)
    fun isActive(account: Account): Boolean
    fun getHandle(account: Account): RefCountedHandle?
    val default: Account
    val deviceId: String
    val timestamp: Long
    fun isExpired(ts: Long): Boolean
    fun isRegistered(account: Account?): Boolean
    fun onlineSetting(): SettingEntry<Boolean>
    fun save()
    fun reload()
    fun load(json: JSONObject)
}
