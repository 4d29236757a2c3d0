package com.seldezo.plugins

import android.content.Context
import android.content.Intent
import g.a.a.b.y
import g.a.a.k.b
import java.lang.ref.SoftReference
import java.util.UUID

/**
 * Dialog-style notification.
 * @param manager Host application notification manager.
 * @param context A UI context, e.g. an activity.
 */
class PlugInNotificationDialog(
    manager: PlugInNotificationManager,
    context: Context
) : AbstractPlugInNotification()
{
    /**
     * This random id doubles as subtitle, which is what the manager's findById matches on. It also
     * goes to the activity as an extra.
     */
    private val dialogId = UUID.randomUUID().toString()
    /**
     * Soft references keep this dialog from holding the manager or context alive. If either is
     * cleared, registration or launch is skipped.
     */
    private val managerRef = SoftReference(manager)
    private val contextRef = SoftReference(context)
    private var visible = false
    private val subject = b.N<PlugInNotificationDialog>()

    val observable: y<PlugInNotificationDialog> = subject

    override val subtitle: String = dialogId

    override val isSticky: Boolean = false

    override var isVisible: Boolean
        get() = visible
        set(value)
        {
            visible = value
            if (value)
            {
                // Without a context, nothing is registered or launched, although visible stays
                // true.
                val ctx = contextRef.get()
                if (ctx != null)
                {
                    managerRef.get()?.addNotification(this)
                    val intent = Intent(ctx, PlugInNotificationDialogActivity::class.java)
                    intent.putExtra("com.seldezo.plugins.DIALOG_ID", dialogId)
                    ctx.startActivity(intent)
                }
            }
            else
            {
                // Observers get this dialog with visible already false before dismissal runs.
                subject.f(this)
                dismiss(PlugInNotification.Dismissal.VIA_SELDEZO)
            }
        }

    override fun dismiss(dismissal: PlugInNotification.Dismissal)
    {
        managerRef.get()?.removeNotification(this)

        dismissListener?.invoke(dismissal)
    }

    override fun refresh() = subject.f(this)
}
