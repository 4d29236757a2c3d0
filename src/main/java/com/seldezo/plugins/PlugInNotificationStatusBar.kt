/*
 * Shows a plugin notification in the system status bar through a BaseNotification and routes its
 * content, delete and action-button intents as broadcasts to a receiver built with this instance.
 * Showing adds it to the manager, creates the BaseNotification once with an id from a process-wide
 * counter and registers the receiver once. Then refresh() pushes all content before show(). Hiding
 * removes it from the manager, hides it and unregisters the receiver, but keeps the
 * BaseNotification, so a later showing reuses its id and broadcast action strings. lock guards
 * those two fields and the action rebuild, and requestCodeLock guards the shared counter.
 */
package com.seldezo.plugins

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.notifications.BaseNotification
import java.lang.ref.SoftReference
import java.util.ArrayList

/**
 * Status bar-style notification.
 * @param manager Host application notification manager.
 */
class PlugInNotificationStatusBar(
    manager: PlugInNotificationManager,
    private val statusBarNotificationChannelId: String
) : AbstractPlugInNotification()
{
    private val managerRef = SoftReference(manager)
    private val lock = Any()
    private var statusBarNotification: BaseNotification? = null
    private var receiver: BroadcastReceiver? = null
    private var visible = false

    override fun getVisible(): Boolean = visible

    override fun isSystem(): Boolean = true

    override fun setVisible(value: Boolean)
    {
        // Set first because refresh() returns early unless visible is true.
        visible = value
        if (value)
        {
            managerRef.get()?.addNotification(this)

            synchronized(lock)
            {
                if (statusBarNotification == null)
                {
                    val context = AppGlobals.getAppContext()

                    var id: Int
                    synchronized(requestCodeLock)
                    {
                        // Incremented before use, so the first status bar notification in the
                        // process gets 32769 and the next gets 32770.
                        requestCode++
                        id = requestCode
                    }

                    statusBarNotification = BaseNotification.create(context, id, statusBarNotificationChannelId)
                }

                val notification = statusBarNotification
                // The receiver check keeps repeated showings from registering a second receiver.
                if (notification != null && receiver == null)
                {
                    // Build filters
                    val context = AppGlobals.getAppContext()
                    // Example:
                    // "<package>::com.seldezo.plugins.PlugInNotificationStatusBar::32769::action".
                    // Package, class and notification id keep broadcasts apart between
                    // instances.
                    val actionFilter = buildFilterAction("action", context, notification)
                    val cancelFilter = buildFilterAction("cancel", context, notification)
                    val otherFilter = buildFilterAction("other", context, notification)

                    // Create a receiver to monitor clicks and actions
                    val r = ActionReceiver(actionFilter, this, cancelFilter, otherFilter)
                    // One filter holds all three actions, so a single receiver serves content,
                    // delete and action-button broadcasts.
                    val filter = IntentFilter(actionFilter)
                    filter.addAction(cancelFilter)
                    filter.addAction(otherFilter)
                    // Not exported, so other apps cannot deliver broadcasts to this receiver.
                    ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                    receiver = r
                }
            }

            // Content is pushed before show() so the first display is complete.
            refresh()
            statusBarNotification?.show()
        }
        else
        {
            managerRef.get()?.removeNotification(this)
            statusBarNotification?.hide()

            synchronized(lock)
            {
                // Remove the receiver
                receiver?.let {
                    // Cleared after unregistering so the next showing registers a fresh receiver.
                    AppGlobals.getAppContext().unregisterReceiver(it)
                    receiver = null
                }
            }
        }
    }

    override fun dismiss(dismissal: PlugInNotification.Dismissal)
    {
        // There is no once-only guard here, so each call hides again and invokes the listener.
        setVisible(false)

        getDismissListener()?.invoke(dismissal)
    }

    override fun refresh()
    {
        if (!visible)
        {
            return
        }

        val context = AppGlobals.getAppContext()
        val actionFilter: String
        val cancelFilter: String
        val otherFilter: String
        val n = statusBarNotification
        if (n != null)
        {
            // Rebuild filters
            actionFilter = buildFilterAction("action", context, n)
            cancelFilter = buildFilterAction("cancel", context, n)
            otherFilter = buildFilterAction("other", context, n)

            // Update visual aspects of the notification
            n.setTitle(getTitle())
            n.setText(getMessage())
            n.setLines(getDetails())
            n.setInbox(true)
            n.setAutoCancel2(true)
            n.setSmallIcon2(getPriority())
            n.setImage(getImage())
            n.setColor2(ContextCompat.getColor(context, getColor()))
            // Request code 0 is enough because the action string already includes the notification
            // id, and FLAG_UPDATE_CURRENT lets each refresh update the existing pending intent.
            n.setContentIntent2(PendingIntent.getBroadcast(context, 0, Intent(actionFilter), PendingIntent.FLAG_UPDATE_CURRENT))
            n.setDeleteIntent2(PendingIntent.getBroadcast(context, 0, Intent(cancelFilter), PendingIntent.FLAG_UPDATE_CURRENT))
        }
        else
        {
            // No point in continuing with the rest of the work, since there's no UI made
            return
        }

        synchronized(lock)
        {
            // Rebuild actions
            val list = ArrayList<NotificationCompat.Action>()
            // All buttons share one action string and PendingIntent matching ignores extras, so
            // the list index serves as the request code to keep them apart; for example, the
            // second button gets code 1 with its own action_id extra.
            for (index in getActions().withIndex())
            {
                val action = index.value
                val i = Intent(otherFilter)
                i.putExtra("action_id", action.id)
                val pending = PendingIntent.getBroadcast(context, index.index, i, PendingIntent.FLAG_UPDATE_CURRENT)
                list.add(NotificationCompat.Action(null, action.displayText, pending))
            }
            n.setActions(list)
        }
    }

    private fun buildFilterAction(filterName: String, context: Context, notification: BaseNotification): String
    {
        return context.packageName + "::" + PlugInNotificationStatusBar::class.java.name + "::" +
            notification.id + "::" + filterName
    }

    companion object
    {
        // Shared by all instances, so ids stay distinct across status bar notifications in the
        // process.
        private var requestCode = 32768
        private val requestCodeLock = Any()
    }
}
