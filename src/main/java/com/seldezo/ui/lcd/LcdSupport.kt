/*
 * Looks up the "sublcd" system service and caches it for the whole process. acquireManager tries
 * the lookup at most once, getManager returns the cached manager or null, and isLocalKeyEvent
 * filters hardware key broadcasts.
 */
package com.seldezo.ui.lcd

import android.content.Context
import android.content.Intent
import android.os.SublcdManager

object LcdSupport {
    private var manager: SublcdManager? = null
    private var initialized = false

    @JvmStatic
    fun acquireManager(context: Context): Boolean {
        if (manager != null) {
            return true
        }
        // After one failed lookup, later calls return false without trying again.
        if (initialized) {
            return false
        }
        initialized = true
        // as? gives null when the service is missing or of another type.
        manager = context.getSystemService("sublcd") as? SublcdManager
        return manager != null
    }

    @JvmStatic
    fun getManager(): SublcdManager? {
        return manager
    }

    // Hardware key actions count only when their "pkgname" extra names this app; other intents pass.
    @JvmStatic
    fun isLocalKeyEvent(intent: Intent, context: Context): Boolean {
        val action = intent.action
        if (action != null && action in hardwareActions) {
            val bundle = intent.extras
            // Missing extras or a missing "pkgname" also count as not local.
            return bundle?.getString("pkgname") == context.packageName
        }
        return true
    }

    private val hardwareActions = listOf(
        "com.android.action.KEYCODE_FORWARD_NEW",
        "com.android.action.KEYCODE_BACKWARD",
        "com.android.action.KEYCODE_SURE",
    )
}
