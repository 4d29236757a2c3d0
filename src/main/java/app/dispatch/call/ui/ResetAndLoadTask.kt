/*
 * Clears the owner's message, waits 50 ms, then posts a task that shows the time since the call's
 * last activity and hides the level, resetting it to zero.
 */
package app.dispatch.call.ui

internal class ResetAndLoadTask(private val owner: CallQueueItem) : Runnable {
    override fun run() {
        // Setting this to null ends any SampleLevelTask loop polling this field.
        owner.lastMessage = null

        Thread.sleep(50L)

        owner.environment.getExecutor()?.submit(PostInfoTask(owner))
    }

    private class PostInfoTask(private val owner: CallQueueItem) : Runnable {
        override fun run() {
            val strings = owner.environment.getStrings()
            owner._time.value = strings?.formatRelativeTime(owner.getMillisSince(owner.call.lastActivityTime))
            owner._levelVisible.value = false
            owner._level.value = 0
        }
    }
}
