package com.seldezo.client.core

import com.seldezo.ui.notifications.NotificationItem
import g.a.a.b.y
import g.a.a.k.a

/**
 * No-op handler: every method does nothing and totalCount is always 0. The count stream gets 0
 * once at creation.
 */
class NullNotifications : NotificationHandler {
    override val totalCount: Int get() = 0
    override val countChanges: y<Int> = a.N<Int>().apply { f(0) }
    override fun onStart() { }
    override fun onStop() { }
    override fun onResume() { }
    override fun onPause() { }
    override fun resetCounts() { }
    override fun showContactNotification(item: NotificationItem, text: String?) { }
    override fun showNotification(item: NotificationItem, contactName: String, accountId: String) { }
    override fun showAlert(item: NotificationItem, contactName: String, accountId: String) { }
    override fun clearNotifications(accountId: String) { }
    override fun showChannelAlert(contactName: String, isCritical: Boolean, accountId: String) { }
}
