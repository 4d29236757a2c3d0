package com.seldezo.universalapkplugin

import android.net.Uri
import androidx.core.content.FileProvider
import com.seldezo.core.AccountService
import com.seldezo.core.Session
import com.seldezo.plugins.PlugInEnvironment
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Writes this install's accounts, with the signed-in account's config and network URL, to a file that
 * the consumer package can be granted to read. finish gets the file's content uri, or null when the
 * export fails.
 */
internal class ExportTask(
    private val accountService: AccountService,
    private val environment: PlugInEnvironment,
    private val finish: (Uri?) -> Unit,
    private val configName: String,
    private val networkUrl: String
) : Session.Action {
    override fun run() {
        val uri = try {
            val accounts = JSONArray()
            for (account in accountService.getAccounts()) {
                accounts.put(account.toJson())
            }
            val data = JSONObject()
            data.put("config", configName)
            data.put("network", networkUrl)
            data.put("accounts", accounts)

            val context = environment.context
            val dir = File(context.cacheDir, "uniapk")
            dir.mkdirs()
            val file = File(dir, "export.json")
            file.writeText(data.toString())
            FileProvider.getUriForFile(context, context.packageName + ".uniapk", file)
        } catch (ex: Exception) {
            environment.logger.logError("(UNIAPK) Export failed (${ex.message})")
            null
        }
        if (uri != null) {
            environment.logger.logInfo("(UNIAPK) Export wrote the account data")
        }
        finish(uri)
    }
}
