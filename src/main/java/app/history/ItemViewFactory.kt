/*
 * Contract for building the list and detail labels of a history item, given its optional contact.
 */
package app.history

import com.seldezo.core.Labeled
import contact.Contact

interface ItemViewFactory {
    fun createItemView(item: MessageItem, contact: Contact?): Labeled

    fun createDetailView(item: MessageItem, contact: Contact?): Labeled
}
