package app.dispatch.call.ui

private class ResetAndLoadTask(private val owner: CallQueueItem) : Runnable {
    override fun run() {
        // Clearing the message ends the SampleLevelTask loop.
        owner.lastMessage = null

        // Waits one poll interval so an update from a sampler pass in progress is usually posted
        // before this reset.
        Thread.sleep(50L)

        owner.environment.uiRunner.post(PostInfoTask(owner))
    }

    private class PostInfoTask(private val owner: CallQueueItem) : Runnable {
        override fun run() {
            val strings = owner.environment.strings
            CallQueueItem.timeDataOf(owner).value = strings.formatRelativeTime(CallQueueItem.getMillisSince(owner, owner.call.lastActivityTime))
            CallQueueItem.levelVisibleDataOf(owner).value = false
            CallQueueItem.levelDataOf(owner).value = 0
        }
    }
}
