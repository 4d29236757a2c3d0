package app.dispatch.call.ui

import f.i.k.analytics.CallAnalytics
import contact.ChannelUser
import chat.messages.ContactMessage

/**
 * In charge of controlling the dispatch UI.
 */
interface DispatchController {

    /**
     * In charge of redoing the presenter data.
     */
    fun refresh()

    /**
     * Gets the name of the user.
     */
    fun getUserName(user: ChannelUser): String?

    /**
     * In charge of selecting the user from the presenter.
     */
    fun selectUser(user: ChannelUser, analyticsMethod: CallAnalytics.AnalyticsMethod): Boolean

    /**
     * Sets whether the call button is pressed.
     */
    fun setButtonPressed(pressed: Boolean)

    /**
     * Checks if the message is related to one of the presenter's calls.
     */
    fun containsMessage(message: ContactMessage): Boolean
}
