/*
 * Opens the app's launch intent when a secret-code broadcast arrives with the expected URI host;
 * all other broadcasts are ignored.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DialerLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != "android.provider.Telephony.SECRET_CODE") {
            return
        }
        if (intent?.data?.host != "93556") {
            return
        }
        context?.startActivity(SeldezoBaseApplication.createLaunchIntent())
    }
}
