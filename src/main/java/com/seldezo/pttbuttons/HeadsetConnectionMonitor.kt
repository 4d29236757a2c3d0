/*
 * Watches whether a wired headset is plugged in. isConnected asks the system AudioManager. Startup
 * registers a broadcast receiver for headset plug intents and forwards each plug state into the
 * shared subject, and cleanup unregisters that receiver.
 */
package com.seldezo.pttbuttons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.seldezo.core.AppState

class HeadsetConnectionMonitor : ConnectionMonitor() {
    override val isConnected: Boolean
        get() {
            return (AppState.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isWiredHeadsetOn
        }

    private var receiver: BroadcastReceiver? = null

    override fun startup() {
        super.startup()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                    // The state extra counts as plugged in only when it equals 1; a missing extra
                    // defaults to 0 and is reported as disconnected.
                    val connected = 1 == intent.getIntExtra("state", 0)
                    connectionChangesInternal.onNext(connected)
                }
            }
        }
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        AppState.appContext.registerReceiver(receiver, filter)
        // Reads the state again after the receiver is registered, so a plug change between the
        // base class's emission and registration is still reported.
        connectionChangesInternal.onNext(isConnected)
    }

    override fun cleanup() {
        super.cleanup()
        receiver?.let {
            AppState.appContext.unregisterReceiver(it)
        }
    }
}
