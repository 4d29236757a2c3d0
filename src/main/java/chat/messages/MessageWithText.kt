/*
 * Wraps a message and optional text as an event of the given type.
 */
package chat.messages

import app.events.Event

class MessageWithText(
    val message: Message,
    val text: String?,
    type: Int
) : Event(type)
