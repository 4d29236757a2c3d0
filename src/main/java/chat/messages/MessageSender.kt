/*
 * Sends a message by contact name or directly, returning a nullable Labeled.
 */
package chat.messages

import com.seldezo.core.Labeled

interface MessageSender {
    fun sendNamed(contactName: String, firstMessage: Message, hasConflictingNames: Boolean): Labeled?
    fun sendMessage(message: Message, force: Boolean): Labeled?
}
