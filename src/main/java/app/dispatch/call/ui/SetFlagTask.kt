/*
 * Sets the owner's accept-enabled flag to true.
 */
package app.dispatch.call.ui

internal class SetFlagTask(private val owner: CallQueueItem) : Runnable {
    override fun run() {
        owner._acceptEnabled.value = true
    }
}
