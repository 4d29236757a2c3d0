package app.unattended.reason

/**
 * Notification actions that the user can take on a new conversations unattended notification.
 */
enum class NotificationAction(val key: String) {
    /**
     * Keys are fixed strings, independent of the constant names.
     */
    NOT_USED("not_used"),
    NOTIF_CELL_CLICK("notif_cell"),
    NOTIF_RESPOND_BTN("respond_btn")
}
