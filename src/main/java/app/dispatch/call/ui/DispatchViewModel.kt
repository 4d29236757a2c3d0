/*
 * Serves as the base for dispatch view models: it holds the call environment and gives default
 * DispatchController answers, where no message matches, no user can be selected and button presses
 * are ignored.
 */
package app.dispatch.call.ui

import androidx.lifecycle.ViewModel
import contact.ChannelUser
import app.dispatch.CallEnvironment
import f.i.k.analytics.CallAnalytics
import chat.messages.ContactMessage

abstract class DispatchViewModel(protected val environment: CallEnvironment): ViewModel(), DispatchController {
    protected val dispatchEnvironment: CallEnvironment
        get() = this.environment
    override fun containsMessage(message: ContactMessage): Boolean {
        return false
    }

    override fun getUserName(user: ChannelUser): String? {
        // Only blocked users get a name, the localized dispatcher label; other users, or a missing
        // strings source, yield null.
        if (!user.isBlocked) {
            return null
        }
        return environment.getStrings()?.getString("dispatch_label_dispatcher")
    }

    override fun selectUser(user: ChannelUser, method: CallAnalytics.AnalyticsMethod): Boolean {
        return false
    }

    override fun setButtonPressed(pressed: Boolean) {
    }
}
