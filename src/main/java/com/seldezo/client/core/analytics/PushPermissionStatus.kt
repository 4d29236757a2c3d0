/*
 * Reports whether the app may show notifications, as the push_permission property, reading the
 * current setting on every call.
 */
package com.seldezo.client.core.analytics

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.seldezo.client.core.analytics.MaskedValue

/**
 * Reports whether or not permission to display notifications is granted.
 */
class PushPermissionStatus(private val context: Context) : PropertyProvider {
    /**
     * The value is always one of two strings, granted or not granted, wrapped in a MaskedValue.
     */
    override fun getProperties(): Map<String, Any?> = mapOf("push_permission" to MaskedValue(2,
                if (NotificationManagerCompat.from(context).areNotificationsEnabled())
                    "granted"
                else
                    "not granted"))
}
