/*
 * A single contact object for the news bot. It can be sent messages but has no voice support. It
 * offers every UserAction except direct non-voice messages, a fixed menu of three message actions,
 * and NewsBotProfile as its profile.
 */
package app.roster

import app.cache.ContactBase
import com.seldezo.client.core.incoming.MessageAction

/**
 * Describes the News Bot.
 */
object NewsBotContact : User("f##", "Seldezo News", 0) {

    /** Actions available for this contact. */
    private val visibleActions: MutableList<UserAction> =
        UserAction.values().toMutableList().apply {
            remove(UserAction.DIRECT_NON_VOICE_MESSAGE) // No direct non-voice messages.
        }

    val allowImages = true
    override fun isSendable() = true
    override fun isVoiceSupported() = false
    override fun getTypeName() = "News Bot"
    override fun getActions(): List<UserAction> = visibleActions
    val menuActions: List<MessageAction>
        get() = listOf(MessageAction.DELETE, MessageAction.MEDIA_CONTROL, MessageAction.SHARE)
    val profileProvider: ContactBase = NewsBotProfile

    /**
     * Returning this instance keeps one news bot object even when callers clone it.
     */
    override fun clone(): Contact {
        // Immutable, return itself.
        return this
    }
}
