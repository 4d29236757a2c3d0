package app.dispatch

import chat.messages.ContactMessage
import com.seldezo.core.AlertMode
import com.seldezo.core.AlertResolver

/**
 * Resolves the alert mode of messages in dispatch channels.
 */
class DispatchItemHandler : AlertResolver<ContactMessage> {
    override fun count(): Int = 10

    override fun getAlertMode(item: ContactMessage): AlertMode {
        // A message tied to a call id is disabled when its channel has no calls,
        // no matching call with messages, or the call holds only this message
        val disabled = item.endMs != -1L && ((item.contact as? DispatchChannel)?.let { channel ->
            val calls = channel.state
            if (calls == null || calls.isEmpty()) {
                true
            } else {
                val call = calls.find { it.id == item.endMs && it.messages.isNotEmpty() }
                // && binds tighter than ||, so this reads: call == null || (one message && it is
                // this item).
                call == null || call.messages.size == 1 && call.messages[0].flags == item.flags
            }
        } ?: false)
        // Disabled wins even over the dispatch-channel case below. An endMs of -1 means no call id
        // and skips that check.
        return when {
            disabled -> AlertMode.Disabled
            // Is dispatch channel, always enable
            (item.contact as? DispatchChannel)?.state != null -> AlertMode.Enabled
            else -> AlertMode.Custom(null)
        }
    }
}
