package app.core.audio

import chat.messages.ContactMessage

/**
 * An object that exposes a [ContactMessage].
 */
interface MessageHolder {
    /**
     * Typed non-null, so callers get a message without null checks.
     */
    fun getMessage(): ContactMessage
    fun getCount(): Int
    fun getKind(): Int
}
