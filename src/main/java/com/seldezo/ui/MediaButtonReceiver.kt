/*
 * Receives media-button broadcasts, logs each key event they carry, and passes only press and
 * release events to the key input handler; a broadcast without an event, or with no handler
 * registered, does nothing further.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.seldezo.client.core.Analytics
import com.seldezo.platform.AppGlobals

class MediaButtonReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (Intent.ACTION_MEDIA_BUTTON == intent.action) {
			val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
			AppGlobals.getLogger().log("(MEDIA KEY) Headset key raw event $event")
			if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
				Analytics.getKeyInputHandler()?.onKeyEvent(event)
			}
		}
	}
}
