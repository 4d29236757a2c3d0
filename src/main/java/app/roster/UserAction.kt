package app.roster

/**
 * A definition of actions available for each kind of contact.
 */
enum class UserAction {
    /**
     * NewsBotContact removes only DIRECT_NON_VOICE_MESSAGE, so any new entry becomes available to
     * it too.
     */
    SEND_ALERT,
    RENAME,
    INVITE,
    LEAVE,
    DISCONNECT,
    TRUST,
    BLOCK,
    KICK,
    GAG,
    UNGAG,
    RATE_LAST,
    TRUST_LAST,
    BLOCK_LAST,
    KICK_LAST,
    GAG_LAST,
    UNGAG_LAST,
    MUTE,
    MUTE_SENDER,
    SEND_LOCATION,
    DEFAULT_CONTACT,
    REPORT,
    REPUTATION,
    QR,
    DIRECT_VOICE_MESSAGE,
    DIRECT_NON_VOICE_MESSAGE,
    FAVORITE,
    UNFAVORITE
}
