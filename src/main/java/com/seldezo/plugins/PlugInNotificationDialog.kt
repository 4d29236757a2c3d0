/*
 * Shows a plugin notification as its own activity. Each showing registers with the manager and
 * starts PlugInNotificationDialogActivity with the random dialog id as an extra; this is the same
 * id that getSubtitle returns for findById. Observers follow the dialog through changes, which
 * emits this instance on every refresh and once more when it is hidden. Manager and context are
 * held by soft references, and if the context is gone, showing only sets the visible flag.
 */
package com.seldezo.plugins

import android.content.Context
import android.content.Intent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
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
    private val dialogId = UUID.randomUUID().toString()
    private val managerRef = SoftReference(manager)
    private val contextRef = SoftReference(context)
    private var visible = false
    private var dismissed = false
    /**
     * A PublishSubject replays nothing, so subscribers only see emissions made after they
     * subscribe.
     */
    private val subject = PublishSubject.create<PlugInNotificationDialog>()

    val changes: Observable<PlugInNotificationDialog> = subject

    override fun getSubtitle(): String = dialogId

    override fun isSticky(): Boolean = false

    override fun isSystem(): Boolean = false

    override fun getVisible(): Boolean = visible

    override fun setVisible(value: Boolean)
    {
        visible = value
        if (value)
        {
            // Cleared on each showing so the next dismissal is reported again.
            dismissed = false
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
            // Emits before dismissing so observers already see visible as false.
            subject.onNext(this)
            dismiss(PlugInNotification.Dismissal.VIA_SELDEZO)
        }
    }

    /**
     * Once per showing: the observer, setVisible and the closing screen each dismiss, and only the
     * first one reaches the manager and the listener.
     */
    override fun dismiss(dismissal: PlugInNotification.Dismissal)
    {
        if (dismissed) return
        dismissed = true
        managerRef.get()?.removeNotification(this)

        getDismissListener()?.invoke(dismissal)
    }

    override fun refresh() = subject.onNext(this)
}
