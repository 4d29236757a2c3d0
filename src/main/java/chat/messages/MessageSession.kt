/*
 * Declares a message session's lifecycle through start, stop and reset, along with queries on
 * connection and recording state. It also covers blocked contacts, volume, per-user gain and
 * listener registration.
 */
package chat.messages

import app.core.audio.MessageHolder
import com.seldezo.core.AlertResolver
import contact.Contact

interface MessageSession {
    val history: MessageHolder
    /**
     * Declared var, so the alert resolver can be replaced while the session exists.
     */
    var contacts: AlertResolver<ContactMessage>

    val isMuted: Boolean

    fun block(contact: Contact)
    fun isBlocked(contact: Contact): Boolean
    fun setKeepMessages(keepMessages: Boolean)
    fun start()
    fun stop()

    fun reset()
    val currentContact: Contact?
    val isActive: Boolean
    val isConnecting: Boolean
    val isReady: Boolean
    val isRecording: Boolean
    val state: Int

    fun setVolume(volume: Int)
    fun setListener(events: MessageListener)
    fun removeListener(events: MessageListener)

    val selectedContact: Contact?
    val serverKey: String
    fun flush()

    fun setGain(username: String, gain: Int)
}
