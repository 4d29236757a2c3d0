/*
 * Caches one ClientSession per account, built as a TransformEnvironment from app-wide globals and
 * loaded with the account's username and network. The map is only touched under its own lock,
 * while building runs outside it.
 */
package com.seldezo.client.accounts

import com.seldezo.client.core.ClientSession
import com.seldezo.platform.AppGlobals
import com.seldezo.client.accounts.Account
/**
 * Реестр учетных записей
 */
object AccountRegistry {

    private val cache = HashMap<String, ClientSession>()

    @JvmStatic
    fun getOrCreateSettings(account: Account?): ClientSession {
        val u = (if (account == null) null else account.username) ?: ""
        val n: String
        // A null account, an empty username or a null id all give the key "", so all of those
        // callers share one session.
        if (u.isEmpty()) {
            n = ""
        } else {
            n = if (account == null) "" else account.id ?: ""
        }
        synchronized(cache) {
            val cached = cache[n]
            if (cached != null) {
                return cached
            }
        }
        val s = TransformEnvironment(
            AppGlobals.getCoreSettings(),
            AppGlobals.getPersistentStorageFactory().get(),
            AppGlobals.getPowerManagerFactory().get()
        )
        s.loadSettings(u, if (account == null) null else account.networkUrl)
        // If another thread stored a session first, that session is returned and the one built
        // here is dropped.
        synchronized(cache) {
            val cached = cache[n]
            if (cached == null) {
                cache[n] = s
            } else {
                return cached
            }
        }
        return s
    }

    @JvmStatic
    fun evict(username: String?, network: String?) {
        if (username == null) {
            return
        }
        synchronized(cache) { cache.remove(BaseAccount.accountKey(username, network)) }
    }
}
