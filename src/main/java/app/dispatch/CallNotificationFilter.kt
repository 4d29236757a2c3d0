/*
 * Decides whether a message is notified. It skips the notification when the message comes from a
 * dispatch channel with an active state and an endMs other than -1, and the app is not in the
 * foreground. Every other message is allowed.
 */
package app.dispatch

import chat.messages.Message
import chat.messages.restriction.RestrictionPolicy

class CallNotificationFilter(
    private val environment: CallEnvironment
) : RestrictionPolicy {

    override fun check(message: Message): RestrictionPolicy.RestrictionResult {
        val result = RestrictionPolicy.RestrictionResult.ALLOWED
        val channel = message.contact as? DispatchChannel ?: return result
        val state = channel.state ?: return result
        if (!state.isActive()) return result
        if (message.endMs == -1L) return result
        return if (environment.getActivityTracker().isForeground) result else RestrictionPolicy.RestrictionResult.SKIP_NOTIFICATION
    }
}
