package app.gallafen

import app.device.Clock
import chat.messages.ContactMessage
import com.seldezo.core.Labeled

class ConvoMessage(
    message: ContactMessage,
    val displayName: Labeled?
) : ContactMessage by message {

    override val timeMs: Long

    init {
        // A zero timestamp becomes the current base time. All other members delegate to message.
        timeMs = if (message.timeMs == 0L) {
            Clock.getBaseTime()
        } else {
            message.timeMs
        }
    }
}
