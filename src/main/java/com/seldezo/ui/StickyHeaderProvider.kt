/*
 * Gives each list position a header key. A group row keys on its own timestamp and a message on
 * its day's start, so messages from one day get equal timestamps. Other items, or a missing
 * adapter, give null.
 */
package com.seldezo.ui

import app.device.Clock

class StickyHeaderProvider internal constructor(private val owner: DetailsHistoryController) : StickyHeaderLayout.HeaderIdentifier {
	override fun getIdentifier(position: Int): Any? {
		val adapter = ListViews.getBaseAdapter(DetailsHistoryController.listView(owner))
		return if (adapter != null) {
			when (val item = adapter.getItem(position)) {
				is HistoryListItemGroup -> HistoryListItemGroup(item.timestamp, false)
				is HistoryMessageItem -> {
					val curTime = item.message.timestamp
					HistoryListItemGroup(Clock.startOfDay(curTime), false)
				}
				else -> null
			}
		}
		else null
	}
}
