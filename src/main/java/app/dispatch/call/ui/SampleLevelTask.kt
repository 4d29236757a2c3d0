/*
 * While the owner holds a message, polls it every 50 ms and posts its formatted count as the time
 * text and its kind as the level.
 */
package app.dispatch.call.ui

import app.device.Clock
import app.core.audio.MessageHolder

internal class SampleLevelTask(private val owner: CallQueueItem) : Runnable {
    override fun run() {
        while (owner.lastMessage != null) {
            // Read again, the message may have been cleared since the loop check
            val holder = owner.lastMessage
            if (holder != null) {
                val text = Clock.formatDuration(holder.getCount(), true)
                // The text is fixed now, but getKind is read only when the posted task runs. If
                // there is no executor, nothing is posted.
                owner.environment.getExecutor()?.submit(PostLevelTask(owner, text, holder))
            }

            Thread.sleep(50L)
        }
    }

    private class PostLevelTask(private val owner: CallQueueItem, private val text: String, private val holder: MessageHolder) : Runnable {
        override fun run() {
            owner._time.value = text
            owner._level.value = holder.getKind()
        }
    }
}
