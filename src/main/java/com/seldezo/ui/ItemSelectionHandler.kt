/*
 * A tapped list item is played on the history screen only if it is a history message wrapping an
 * audio message; any other item is ignored.
 */
package com.seldezo.ui

import app.history.AudioMessage
import com.seldezo.ui.callbacks.ItemCallback

class ItemSelectionHandler(private val screen: DetailsHistoryController) : ItemCallback<ItemListAdapter.ListItem>
{
    override fun accept(item: ItemListAdapter.ListItem)
    {
        val message = item as? HistoryMessageItem
        val m = message?.message
        val audio = m as? AudioMessage
        if (audio != null)
            screen.playItem(audio)
    }
}
