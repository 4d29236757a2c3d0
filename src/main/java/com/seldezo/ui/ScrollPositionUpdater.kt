/*
 * Reposts itself every 50 ms while the owner reports scrolling. It stops once scrolling ends or
 * the list view is null.
 */
package com.seldezo.ui

class ScrollPositionUpdater internal constructor(private val owner: DetailsHistoryController) : Runnable {
	override fun run() {
		DetailsHistoryController.updateScrollPosition(owner)
		if (DetailsHistoryController.isScrolling(owner)) {
			DetailsHistoryController.listView(owner)?.postDelayed(this, 50)
		}
	}
}
