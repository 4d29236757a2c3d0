/*
 * Holds the content shared by plugin notifications (title, message, details, icon, color, image
 * and actions) and leaves visibility, dismissal and drawing to subclasses through getVisible and
 * refresh. Each content setter ignores a value equal to the stored one. Otherwise it stores the
 * value and calls refresh() only while the notification is visible, so a subclass must draw its
 * full state when it becomes visible. When translate is on, the title, message and action getters
 * pass the stored text through AppGlobals.getNetworkFactory().getString and return the result,
 * leaving the stored values unchanged.
 */
package com.seldezo.plugins

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconNode
import com.seldezo.platform.AppGlobals

@Mockable
abstract class AbstractPlugInNotification : PlugInNotification
{
    private var details: List<CharSequence> = listOf()

    override fun getDetails(): List<CharSequence> = details

    override fun setDetails(value: List<CharSequence>)
    {
        // Lists compare by their elements, so a new list with the same items skips the refresh.
        if (details == value)
        {
            return
        }

        details = value
        if (getVisible())
        {
            refresh()
        }
    }

    private var message: String? = null

    override fun getMessage(): String?
    {
        // With translate on, a null message is looked up as an empty string; with it off, null is
        // returned as is.
        return if (translate) AppGlobals.getNetworkFactory().getString(message?:"") else message
    }

    override fun setMessage(value: String?)
    {
        if (message == value)
        {
            return
        }

        message = value
        if (getVisible())
        {
            refresh()
        }
    }

    private var dismissListener: ((PlugInNotification.Dismissal) -> Unit)? = null

    override fun getDismissListener(): ((PlugInNotification.Dismissal) -> Unit)? = dismissListener

    // Listener, action and dismissible changes only store the value and never refresh the display.
    override fun setDismissListener(value: ((PlugInNotification.Dismissal) -> Unit)?)
    {
        dismissListener = value
    }

    // A drawable resource id, which the status bar subclass uses as the small icon.
    @DrawableRes
    private var priority: Int = R.drawable.ic_warning

    override fun getPriority(): Int = priority

    override fun setPriority(value: Int)
    {
        if (priority == value)
        {
            return
        }

        priority = value
        if (getVisible())
        {
            refresh()
        }
    }

    // Null here, so findById, which matches on this value, cannot find a notification unless a
    // subclass returns an id, as the dialog does.
    override fun getSubtitle(): String? = null

    private var image: IconNode? = null

    override fun getImage(): IconNode? = image

    override fun setImage(value: IconNode?)
    {
        if (image == value)
        {
            return
        }

        image = value
        if (getVisible())
        {
            refresh()
        }
    }

    // The manager's count includes only visible notifications whose isSticky is true.
    override fun isSticky(): Boolean = true

    private var dismissible = false

    override fun isDismissible(): Boolean = dismissible

    override fun setDismissible(value: Boolean)
    {
        dismissible = value
    }

    // A color resource id, not a color value; the status bar resolves it with
    // ContextCompat.getColor.
    @ColorRes
    private var color: Int = R.color.ic_white

    override fun getColor(): Int = color

    override fun setColor(value: Int)
    {
        if (color == value)
        {
            return
        }

        color = value
        if (getVisible())
        {
            refresh()
        }
    }

    var translate: Boolean = false
        set(value)
        {
            if (field == value)
            {
                return
            }

            // Refreshes on change because the title, message and action text all depend on this
            // flag.
            field = value
            if (getVisible())
            {
                refresh()
            }
        }

    private var title: String? = null

    override fun getTitle(): String?
    {
        return if (translate) AppGlobals.getNetworkFactory().getString(title?:"") else title
    }

    override fun setTitle(value: String?)
    {
        if (title == value)
        {
            return
        }

        title = value
        if (getVisible())
        {
            refresh()
        }
    }

    private var action: (() -> Unit)? = null

    override fun getAction(): (() -> Unit)? = action

    override fun setAction(value: (() -> Unit)?)
    {
        action = value
    }

    private var actions: List<PlugInNotificationAction> = listOf()

    override fun getActions(): List<PlugInNotificationAction>
    {
        if (!translate)
        {
            return actions
        }

        // Builds new action objects on every call, copying id, dismissOnClick and clickAction and
        // replacing the display text with its lookup, or with an empty string when the lookup
        // gives null.
        return actions.map { action ->
            PlugInNotificationAction(
                action.id,
                AppGlobals.getNetworkFactory().getString(action.displayText.toString()).orEmpty(),
                action.dismissOnClick,
                action.clickAction
            )
        }
    }

    override fun setActions(value: List<PlugInNotificationAction>)
    {
        if (actions == value)
        {
            return
        }

        actions = value
        if (getVisible())
        {
            refresh()
        }
    }

    // Called by the setters only while getVisible() is true.
    abstract fun refresh()
}
