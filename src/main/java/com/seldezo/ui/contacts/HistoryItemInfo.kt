/*
 * Read-only view of a history row: its message, contact, name resolver and recent flag.
 */
package com.seldezo.ui.contacts

import app.history.MessageItem
import app.roster.Contact

interface HistoryItemInfo {
    val historyItem: MessageItem
    val isRecent: Boolean
    val displayNames: HistoryContactResolver
    val contact: Contact?
}
