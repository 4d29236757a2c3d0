/*
 * On every history change, whatever its kind, removes and forgets the owner's header, then reruns
 * updateList on the adapter's current items with the owner's index, speed and mode; without items
 * nothing is redrawn.
 */
package com.seldezo.ui

import com.seldezo.ui.history.HistoryChange

internal class ListRefreshCallback(
    val owner: DetailsHistoryController
) : Function1<HistoryChange, Unit> {
    override fun invoke(reason: HistoryChange) {
        val listView = owner.listView
        listView?.removeHeader(owner.headerView)
        owner.headerView = null
        val list = ListViews.getBaseAdapter(owner.listView)?.getItems()
        if (list != null) {
            owner.updateList(null, null, list, owner.index, owner.speed, owner.mode)
        }
    }
}
