package com.seldezo.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Listens to power off and restart events.
 */
class PowerOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Broadcasts without an action are dropped before the filter is built.
        if (StringUtils.isEmpty(action)) {
            return
        }

        // This filter is only used to match the action, never registered, and is rebuilt on each
        // broadcast.
        val shutdownFilter: IntentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SHUTDOWN)
            addAction("android.intent.action.REBOOT")
            addAction("android.intent.action.QUICKBOOT_POWEROFF")
        }

        if (!shutdownFilter.matchAction(action)) {
            return
        }

        // The account is told about the power-off before the Bluetooth buttons are disconnected.
        App.getCurrentAccount()?.onPowerOff()
        App.getAnalyticsTracker()?.disconnectAll()
    }
}
