/*
 * Logs a broadcast's action, then passes it with the optional "reason" extra to the roster's
 * rejectCommand; broadcasts without an action, or arriving while no roster exists, are dropped.
 */
package com.seldezo.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.seldezo.platform.App

class MessageRestrictionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return

        App.getCoreSettings().e("(MESSAGE RESTRICTION) Got instruction $action")

        val reason = intent.getStringExtra("reason")
        val roster = App.getRoster() ?: return
        roster.rejectCommand(action, reason)
    }
}
