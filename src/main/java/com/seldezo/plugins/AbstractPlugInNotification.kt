package com.seldezo.plugins

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconNode
import com.seldezo.platform.AppGlobals

@Mockable
abstract class AbstractPlugInNotification : PlugInNotification
{
    // Each setter below ignores unchanged values and calls refresh() only while visible, so a
    // hidden notification takes its changes on the next refresh.
    override var details: List<CharSequence> = listOf()
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override var message: String? = null
        get()
        {
            // With translate set, the stored value is used as a key and looked up on every read. A
            // null value is looked up as an empty string.
            return if (translate) AppGlobals.getNetworkFactory().getString(field?:"") else field
        }
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override var dismissListener: ((PlugInNotification.Dismissal) -> Unit)? = null

    @DrawableRes
    override var priority: Int = R.drawable.ic_warning
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override val subtitle: String? = null

    override var image: IconNode? = null
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override val isSticky: Boolean = true

    @ColorRes
    override var color: Int = R.color.ic_white
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    // Flipping translate refreshes as well, since it changes what title, message and actions
    // return.
    override var translate: Boolean = false
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override var title: String? = null
        get()
        {
            return if (translate) AppGlobals.getNetworkFactory().getString(field?:"") else field
        }
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    override var action: (() -> Unit)? = null

    override var actions: List<PlugInNotificationAction> = listOf()
        get()
        {
            if (!translate)
            {
                return field
            }

            // Every read builds new action objects with translated display text. The id,
            // dismissOnClick and clickAction are copied unchanged.
            return field.map { action ->
                PlugInNotificationAction(
                    action.id,
                    AppGlobals.getNetworkFactory().getString(action.displayText.toString()),
                    action.dismissOnClick,
                    action.clickAction
                )
            }
        }
        set(value)
        {
            if (field == value)
            {
                return
            }

            field = value
            if (isVisible)
            {
                refresh()
            }
        }

    // Called by the setters only while isVisible is true.
    abstract fun refresh()
}
