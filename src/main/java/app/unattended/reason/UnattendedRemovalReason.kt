package app.unattended.reason

/**
 * The reason for removing an unattended conversation from the stack.
 */
enum class UnattendedRemovalReason(val key: String) {
    /**
     * Each key is a fixed string kept apart from the constant name.
     */
    NOTIFICATIONS_CLEARED("dismiss_all"),
    NOTIFICATION_DISMISSED_IN_SYSTEM("system_notif_dismissed"),
    NOTIFICATION_IGNORE_BTN("ignore_btn"),
    SCREEN_VIEW("convo_screen_view"),
    MESSAGE_SENT("message_sent")
}
