package com.seldezo.universalapkplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Watches the packages that take part in the migration. When one of them is installed, changed or
 * removed, an install that is not signed in looks again for a sender to import from.
 */
internal class PackageChangeReceiver(private val plugin: UniversalApkPlugin) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val packageName = intent.data?.schemeSpecificPart ?: return
        if (packageName in PARTNERS) {
            plugin.environment.logger.logInfo("(UNIAPK) Package $packageName changed (${intent.action})")
            plugin.onBeaconReceived()
        }
    }

    private companion object {
        val PARTNERS = setOf("net.loudtalks", "com.pttsdk", "com.example.pttclient")
    }
}
