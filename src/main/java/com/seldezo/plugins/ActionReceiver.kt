/*
 * Routes three broadcast actions, whose strings are given at construction, to a notification
 * status bar. The dismiss action hides the notification and runs its action, the system action
 * hides it and reports VIA_SYSTEM to the dismiss listener, and an action click finds a button by
 * its "action_id" extra. Intents with any other action are ignored.
 */
package com.seldezo.plugins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ActionReceiver(private val dismissAction: String,
                     private val statusBar: PlugInNotificationStatusBar,
                     private val systemAction: String,
                     private val actionClickAction: String) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            dismissAction -> {
                statusBar.setVisible(false)
                statusBar.getAction()?.invoke()
            }
            systemAction -> {
                statusBar.setVisible(false)
                statusBar.getDismissListener()?.invoke(PlugInNotification.Dismissal.VIA_SYSTEM)
            }
            actionClickAction -> {
                val actionId = intent?.getStringExtra("action_id") ?: return
                // When several buttons share an id, the later one wins, because toMap keeps the
                // last pair for a key.
                val actions = statusBar.getActions().map { it.id to it }.toMap()
                val action = actions[actionId] ?: return
                if (action.dismissOnClick) {
                    context?.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                    statusBar.setVisible(false)
                }
                // The click action runs whether or not dismissOnClick hid the notification first.
                action.clickAction()
            }
        }
    }
}
