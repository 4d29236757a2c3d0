/*
 * Turns a ChatMessage into an ImageMessage. The default object ignores the data bytes and passes
 * only the ChatMessage to the ImageMessage constructor.
 */
package app.history

import chat.messages.ChatMessage

interface MessageFactory {
    fun createMessage(message: ChatMessage, data: ByteArray?): ImageMessage

    object DefaultMessageFactory : MessageFactory {
        override fun createMessage(message: ChatMessage, data: ByteArray?): ImageMessage {
            return ImageMessage(message)
        }
    }
}
