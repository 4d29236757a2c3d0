/*
 * Snapshot of whether a restriction is active, with key and optional message.
 */
package chat.messages.restriction

data class OutgoingMessageRestrictionStatus(
    val active: Boolean,
    val serverKey: CharSequence,
    val message: CharSequence?
)
