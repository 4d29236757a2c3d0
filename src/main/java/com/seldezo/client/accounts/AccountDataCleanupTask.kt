/*
 * Clears one account's saved data in the background, keyed by its username and network. History is
 * always cleared. The four later blocks run only when ImageUtils.isEmpty(username) is false: they
 * remove the recents, settings, contacts and adhocs keys, evict the AccountRegistry session, and
 * pass image names and the picture key to storage.contains2.
 */
package com.seldezo.client.accounts

import com.seldezo.platform.AppStorage
import com.seldezo.platform.ImageUtils
import app.cache.PictureKeys
import com.seldezo.client.accounts.Account
import app.history.HistoryManager
import app.device.BackgroundTask

internal class AccountDataCleanupTask(manager: AccountManager, name: String, private val account: Account) : BackgroundTask(name) {
    override fun doWork() {
        val username = account.username
        val network = account.networkUrl

        HistoryManager.clearHistory(username, network)

        if (!ImageUtils.isEmpty(username)) {
            val storage = AppStorage.getInstance() as AppStorage
            storage.remove(BaseAccount.recentsKey(username, network))
            val accountId = BaseAccount.accountKey(username, network)
            // The list key is built from the account key, so account key K reads the array at
            // "recent-image-K-".
            val names = storage.getStringArray("recent-image-$accountId-")
            names?.also {
                // An empty array gives the range 0..-1, so the loop body never runs; a null array
                // skips the loop through the safe call.
                for (i in 0..names.size - 1) {
                    storage.contains2(it[i])
                }
            }
        }

        if (!ImageUtils.isEmpty(username)) {
            val storage = AppStorage.getInstance() as AppStorage
            storage.remove(BaseAccount.settingsKey(username, network))
            AccountRegistry.evict(username, network)
            // This index key comes from PictureKeys rather than BaseAccount, unlike every other
            // key in this task.
            val indexKey = PictureKeys.accountPrefix(username, network)
            // accountPrefix may return null, and then no indexed images are touched.
            if (indexKey != null) {
                val names = storage.getStringArray(indexKey)
                names?.forEach {
                    storage.contains2(it)
                }
            }
        }

        if (!ImageUtils.isEmpty(username)) {
            val storage = AppStorage.getInstance() as AppStorage
            storage.contains2(BaseAccount.pictureKey(username, network))
        }

        if (!ImageUtils.isEmpty(username)) {
            val storage = AppStorage.getInstance() as AppStorage
            storage.remove(BaseAccount.contactsKey(username, network))
            storage.remove(BaseAccount.adhocsKey(username, network))
        }
    }
}
