package com.seldezo.ui.contacts

import app.core.contact.ContactModel
import app.history.ItemViewFactory
import app.history.MessageItem
import com.seldezo.core.Labeled

/**
 * Resolves display names for items in the history list.
 */
interface HistoryContactResolver : ItemViewFactory {
    /**
     * Returns the display name for a history item.
     */
    fun resolveNames(item: MessageItem): Labeled

    /**
     * Returns the display name for a history item and a contact.
     */
    fun resolveContactNames(item: MessageItem, contact: ContactModel?): Labeled
}
