package app.gallafen

import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import contact.Contact
import app.device.Clock
import app.unattended.reason.NotificationAction
import app.unattended.reason.UnattendedRemovalReason
import com.seldezo.core.Labeled
import com.seldezo.core.cache.IconNode

/**
 * Captures one conversation for a notification. timestamp is fixed when the object is built.
 */
class NewConversation(
    val contact: Contact,
    val id: String,
    val messages: MutableList<ConvoMessage>,
    var target: IconNode?,
    val displayName: Labeled
) {
    val timestamp: Long = Clock.getBaseTime()
    val analyticsEvent: BaseAnalyticsEvent = BaseAnalyticsEvent("new_convo_dismissed")

    /**
     * Последнее действие с уведомлением; записывается в событие аналитики.
     */
    var lastAction: UnattendedRemovalReason? = null
        set(newVal) {
            field = newVal
            // Assigning null writes a null "method" property.
            analyticsEvent.putProperty("method", newVal?.key)
        }

    /**
     * These are analytics defaults. ConversationNotifier overwrites them when the user responds or
     * replays.
     */
    init {
        analyticsEvent.putProperty("replay", 0)
        analyticsEvent.putProperty("system_notif_respond", NotificationAction.NOT_USED.key)
    }
}
