package com.seldezo.client.core

import app.health.manager.CounterSource
import com.seldezo.ui.notifications.NotificationItem

/**
 * Implementers also take lifecycle callbacks and act as a counter source.
 */
interface NotificationHandler : ActivityLifecycle, CounterSource {
    fun showNotification(item: NotificationItem, contactName: String?, accountId: String?)
    fun showAlert(item: NotificationItem, contactName: String?, accountId: String?)
    fun showChannelAlert(contactName: String?, channel: Boolean, accountId: String?)
    fun showContactNotification(item: NotificationItem, contactName: String?)
    fun clearNotifications(accountId: String?)
}
