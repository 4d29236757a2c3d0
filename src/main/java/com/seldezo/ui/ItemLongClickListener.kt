/*
 * Forwards a long press to the owner with the row id cut to Int, and returns true to consume the
 * event.
 */
package com.seldezo.ui

import android.view.View
import android.widget.AdapterView

internal class ItemLongClickListener(private val owner: DetailsHistoryController) : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long): Boolean {
        DetailsHistoryController.onItemLongPress(owner, id.toInt())
        return true
    }
}
