package com.seldezo.universalapkplugin

import android.content.Intent
import android.net.Uri
import app.device.UriUtils

/**
 * Lets the target package read the exported data and tells it where the data is. The uri is kept
 * so finishExport can revoke the grant.
 */
internal class ExportGrantTask(
    private val plugin: UniversalApkPlugin,
    private val uri: Uri,
    private val targetPackage: String
) : Runnable {
    override fun run() {
        val environment = plugin.environment
        try {
            UriUtils.grantReadPermission(environment.context, uri, targetPackage)
        } catch (ex: RuntimeException) {
            environment.logger.logError("(UNIAPK) Export failed (${ex.message})")
            return
        }
        plugin.exportUri = uri
        environment.logger.logInfo("(UNIAPK) Export is handing the data to $targetPackage")
        val intent = Intent("com.seldezo.universalapkplugin.IMPORT", uri)
        intent.setPackage(targetPackage)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        environment.context.sendBroadcast(intent)
    }
}
