package com.seldezo.universalapkplugin

import android.net.Uri
import app.device.UriUtils
import com.seldezo.core.Session
import org.json.JSONObject

/**
 * Reads the accounts that the sender exported and adds them to this install. Only a completed
 * import tells the sender, through FinishNotifier, that it may mark its data as handed over.
 */
internal class ImportTask(private val plugin: UniversalApkPlugin, private val uri: Uri) : Session.Action {
    override fun run() {
        val environment = plugin.environment
        try {
            val data = JSONObject(UriUtils.readUriAsString(environment.context, uri))
            val accounts = data.getJSONArray("accounts")
            val accountService = environment.accountService
            var count = 0
            for (i in 0 until accounts.length()) {
                val account = accountService.parseAccount(accounts.getJSONObject(i)) ?: continue
                if (accountService.importAccount(account, accountService.parseSettings(JSONObject()), null, null)) {
                    count++
                }
            }
            environment.logger.logInfo("(UNIAPK) Import added $count of ${accounts.length()} accounts")
        } catch (ex: Exception) {
            environment.logger.logError("(UNIAPK) Import failed (${ex.message})")
            return
        }
        FinishNotifier(plugin).invoke(uri)
    }
}
