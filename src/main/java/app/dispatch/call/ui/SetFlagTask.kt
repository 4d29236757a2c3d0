package app.dispatch.call.ui

/**
 * Sets LiveData.value, so it must run on the main thread.
 */
private class SetFlagTask(private val owner: CallQueueItem) : Runnable {
    override fun run() {
        CallQueueItem.acceptEnabledDataOf(owner).value = true
    }
}
