/*
 * Shows a plug in notification as an AlertDialog inside an activity. The activity finds the
 * notification through the "com.seldezo.plugins.DIALOG_ID" extra and the environment's
 * notificationManager, and finishes at once if none is found. It then watches the notification's
 * changes, rebuilding the dialog while the notification is visible and closing when it is hidden.
 * Cancelling reports VIA_SYSTEM. Closing through the app, or pressing a button with
 * dismissOnClick, reports VIA_SELDEZO. The subscription is disposed in onDestroy.
 */
package com.seldezo.plugins

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.lanrinex.pocid.R
import com.seldezo.platform.Environment
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import com.seldezo.ui.SeldezoActivityBase
import io.reactivex.rxjava3.disposables.Disposable

/** Shows a dialog for a plug in notification  */
class PlugInNotificationDialogActivity : SeldezoActivityBase() {
    private lateinit var notification: PlugInNotificationDialog
    private lateinit var disposable: Disposable

    /**
     * Reads the intent again on each access. It logs and returns null when the extra is missing,
     * or when the notification it finds is not a PlugInNotificationDialog.
     */
    private val safeNotification: PlugInNotificationDialog?
        get() {
            val dialogId = intent?.getStringExtra("com.seldezo.plugins.DIALOG_ID")
            val dialog = if (dialogId != null) PlugInEnvironmentHolder.environment.notificationManager.findById(dialogId) as? PlugInNotificationDialog else null
            if (dialog == null) {
                Environment.logger.write("(DIALOG) Unable to launch dialog, attempted to create activity without providing a dialog notification instance")
                return null
            }

            return dialog
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be chosen before super.onCreate so that it takes effect for this
        // activity.
        setLightTheme(Environment.config.getLightTheme().value)
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)
        // The return exits onCreate. Both showDialog and the subscription are skipped, so
        // disposable stays uninitialized, which onDestroy checks for.
        notification = safeNotification ?: run {
            finish()
            return
        }
        showDialog()
        disposable = notification.changes.subscribe { notification ->
            when (notification.getVisible()) {
                true -> {
                    // Calls the base version, not the override. The current dialog closes with no
                    // dismissal reported and the activity stays open, and then a new dialog is
                    // built from the updated values.
                    super.onDialogDismissed()
                    showDialog()
                }
                false -> {
                    // The override reports VIA_SELDEZO before closing.
                    onDialogDismissed()
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not set when the activity finished early without a notification
        if (::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    /**
     * Closing through the app reports VIA_SELDEZO to the notification before the base class closes
     * the dialog.
     */
    override fun onDialogDismissed() {
        // Not set when the activity finished early without a notification (onDestroy still dismisses)
        if (::notification.isInitialized) notification.dismiss(PlugInNotification.Dismissal.VIA_SELDEZO)
        super.onDialogDismissed()
        finish()
    }

    override fun onStartupComplete() {
        notification.refresh()
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(notification.getTitle())
        builder.setMessage(notification.getMessage()).setCancelable(true)
        // The first action becomes the negative button and the second the positive button. Actions
        // after the second are not shown.
        notification.getActions().getOrNull(0)?.let {
            builder.setNegativeButton(it.displayText, ButtonClickListener(0, it, this))
        }
        notification.getActions().getOrNull(1)?.let {
            builder.setPositiveButton(it.displayText, ButtonClickListener(1, it, this))
        }
        // Cancelling, for example with Back, reports VIA_SYSTEM rather than VIA_SELDEZO.
        builder.setOnCancelListener {
            notification.dismiss(PlugInNotification.Dismissal.VIA_SYSTEM)
            finish()
        }
        val dialog = builder.create()
        dialog.show()
        // Passed to the base class, which closes this dialog in its onDialogDismissed.
        onDialogCreated(dialog)
    }

    /**
     * Runs the action's click handler first. Only when dismissOnClick is set does it report
     * VIA_SELDEZO and finish the activity.
     */
    class ButtonClickListener(private val index: Int,
                              private val action: PlugInNotificationAction,
                              private val activity: PlugInNotificationDialogActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            action.clickAction()
            if (action.dismissOnClick) {
                activity.notification.dismiss(PlugInNotification.Dismissal.VIA_SELDEZO)
                activity.finish()
            }
        }
    }
}
