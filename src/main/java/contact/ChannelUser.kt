package contact

import org.json.JSONObject

/**
 * A user as seen inside a channel, with presence and mute flags.
 */
interface ChannelUser {
    val isAway: Boolean

    val isBlocked: Boolean

    val isSelf: Boolean

    val displayName: String?

    val isMuted: Boolean

    val name: String?

    val isSpeaking: Boolean

    /**
     * Returns channel user properties as a JSON object.
     */
    fun toJson(): JSONObject
}
