package com.seldezo.plugins

import com.seldezo.core.cache.IconNode

/** Provides notifications for plug ins  */
interface PlugInNotification {

    /** Priority of the notification  */
    fun getPriority(): Int

    /** Priority of the notification  */
    fun setPriority(value: Int)

    /** Message to display  */
    fun getMessage(): String?

    /** Message to display  */
    fun setMessage(value: String?)

    /** An optional subtitle  */
    fun getSubtitle(): String?

    /** An optional title  */
    fun getTitle(): String?

    /** An optional title  */
    fun setTitle(value: String?)

    /** Optional details  */
    fun getDetails(): List<CharSequence>

    /** Optional details  */
    fun setDetails(value: List<CharSequence>)

    /** Image used in the notification  */
    fun getImage(): IconNode?

    /** Image used in the notification  */
    fun setImage(value: IconNode?)

    /** An optional image color  */
    fun getColor(): Int

    /** An optional image color  */
    fun setColor(value: Int)

    /**
     * There is no setter here; the value comes from the implementation.
     */
    fun isSystem(): Boolean

    /** True if the notification stays listed and counts until it is hidden  */
    fun isSticky(): Boolean

    /** An action to perform when the user interacts with the notification  */
    fun getAction(): (() -> Unit)?

    /** An action to perform when the user interacts with the notification  */
    fun setAction(value: (() -> Unit)?)

    /** Called when the notification is dismissed  */
    fun getDismissListener(): ((Dismissal) -> Unit)?

    /** Called when the notification is dismissed  */
    fun setDismissListener(value: ((Dismissal) -> Unit)?)

    /** Specifies whether the notification can be dismissed by the user  */
    fun isDismissible(): Boolean

    /** Specifies whether the notification can be dismissed by the user  */
    fun setDismissible(value: Boolean)

    /** Available action buttons  */
    fun getActions(): List<PlugInNotificationAction>

    /** Available action buttons  */
    fun setActions(value: List<PlugInNotificationAction>)

    /** True if the notification is visible  */
    fun getVisible(): Boolean

    /** Hides or shows the notification  */
    fun setVisible(value: Boolean)

    /** Dismisses the notification  */
    fun dismiss(dismissal: Dismissal)

    /** Indicates how the notification was dismissed  */
    enum class Dismissal {
        // VIA_SYSTEM is reported for dismissals from the system notification or a cancelled
        // dialog. VIA_SELDEZO is reported when the app closes the dialog or an action with
        // dismissOnClick dismisses it.
        VIA_SYSTEM,

        VIA_SELDEZO
    }
}
