/*
 * Dispatcher over two executors whose isActive turns false once close() is called. postToUi and
 * postToBk submit to their executor regardless of that flag.
 */
package com.seldezo.ui.dispatch

import app.device.TaskExecutor

class GuardedDispatcher(private val uiRunner: TaskExecutor, private val bkRunner: TaskExecutor):
    Dispatcher {

    private var isClosed: Boolean = false
    override val isActive: Boolean
        get() = !isClosed

    override fun postToUi(action: Runnable) {
        uiRunner.submit(action)
    }

    override fun postToBk(action: Runnable) {
        bkRunner.submit(action)
    }

    /**
     * Marks this dispatcher as no longer active; see [Dispatcher.isActive].
     */
    fun close() {
        isClosed = true
    }
}
