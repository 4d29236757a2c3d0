/*
 * Decides whether a notification's items should be grouped by recipient. Grouping needs the
 * setting on, and the first item with a recipient must come from a flagged User. At least one item
 * must also name a different non-empty recipient.
 */
package com.seldezo.ui.notifications

import app.roster.User
import com.seldezo.client.core.ConfigStore

class SenderGroupingFilter(private val config: ConfigStore) {
    fun shouldGroup(notification: MessageNotification): Boolean {
        if (!config.getRecipientGroupingEnabled().value) return false

        val items = notification.items
        val firstItem = items.firstOrNull { !it.message?.recipient.isNullOrEmpty() }
        val sourceMessage = firstItem?.message ?: return false
        
        val user = sourceMessage.contact as? User
        if (user?.isFlagged != true) return false

        return items.any { !it.message?.recipient.isNullOrEmpty() && it.message?.recipient != sourceMessage.recipient }
    }
}
