/*
 * Selects the last list item when run, so a count of 5 selects position 4. A missing adapter or an
 * empty list leaves the selection unchanged.
 */
package com.seldezo.ui

class ScrollToBottomRunnable(private val screen: DetailsHistoryController) : Runnable {
    override fun run() {
        val adapter = ListViews.getBaseAdapter(screen.listView)
        if (adapter == null || adapter.getCount() <= 0) return
        screen.listView?.setSelection(adapter.getCount() - 1)
    }
}
