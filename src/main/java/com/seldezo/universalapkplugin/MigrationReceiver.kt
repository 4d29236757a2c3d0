package com.seldezo.universalapkplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the migration broadcasts that the installs send each other and hands each one to the
 * plug-in once it is attached: EXPORT and FINISH reach the exporting install, BEACON and IMPORT
 * the importing one.
 */
class MigrationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.seldezo.universalapkplugin.EXPORT" -> PluginAccess.runWhenAttached { it.runExport() }
            "com.seldezo.universalapkplugin.BEACON" -> PluginAccess.runWhenAttached { it.onBeaconReceived() }
            "com.seldezo.universalapkplugin.FINISH" -> PluginAccess.runWhenAttached { it.finishExport() }
            "com.seldezo.universalapkplugin.IMPORT" -> {
                val uri = intent.data ?: return
                PluginAccess.runWhenAttached { plugin ->
                    // Only an install that asked a sender for its data imports it.
                    if (!plugin.environment.isSignedIn && plugin.importTarget != null) {
                        plugin.environment.scheduler.execute(ImportTask(plugin, uri), "uniapk import")
                    }
                }
            }
        }
    }
}
