/*
 * Runnable that smooth-scrolls the list to a fixed position when run.
 */
package com.seldezo.ui

class ListSelectionRunnable(private val listView: ListViewEx, private val position: Int) : Runnable {
    override fun run() {
        listView.smoothScrollToItem(position)
    }
}
