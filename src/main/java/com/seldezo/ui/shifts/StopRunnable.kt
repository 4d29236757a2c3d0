/*
 * Runnable that flushes the history store's pending items when run.
 */
package com.seldezo.ui.shifts

import app.chat.item.HistoryStore

internal class StopRunnable(private val handle: HistoryStore) : Runnable {
    override fun run() {
        handle.flushPending()
    }
}
