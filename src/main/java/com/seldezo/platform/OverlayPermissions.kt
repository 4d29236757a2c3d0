/*
 * Reports whether the app may draw over other apps; below API 23 this always counts as granted.
 */
package com.seldezo.platform

import android.content.Context
import android.os.Build
import android.provider.Settings

object OverlayPermissions {
    @JvmStatic
    fun hasOverlayPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return Settings.canDrawOverlays(context)
    }
}
