/*
 * Broadcasts a FINISH intent, after logging, to the package the owning plugin stored as
 * importTarget; it ignores the Uri argument and does nothing while no target is set.
 */
package com.seldezo.universalapkplugin

import android.content.Intent
import android.net.Uri

internal class FinishNotifier(private val owner: UniversalApkPlugin) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        owner.importTarget?.let { target ->
            owner.environment.logger.logInfo("(UNIAPK) Import is notifying $target about completion")
            Intent("com.seldezo.universalapkplugin.FINISH").apply {
                setPackage(target)
                owner.environment.context.sendBroadcast(this)
            }
        }
    }
}
