package chat.messages

import com.seldezo.core.Labeled

interface MessageSender {
    /**
     * Both sends return a nullable Labeled, so callers must handle null.
     */
    fun sendNamed(contactName: String, firstMessage: Message2, hasConflictingNames: Boolean): Labeled?
    fun sendMessage(message: Message2, force: Boolean): Labeled?
}
