/*
 * Handles hardware key events that the accessibility service delivers while the app is in the
 * background, once the handler has been started. start releases the second processor and stop
 * resets it; the started flag makes repeated calls do nothing. While not started, the handler can
 * show a dialog that leads the user to the system accessibility settings.
 */
package com.seldezo.pluginaccessibility

import android.app.Activity
import android.view.KeyEvent
import androidx.annotation.MainThread
import app.lifecycle.ActivityTracker
import com.seldezo.core.AccountService
import com.seldezo.core.LogWriter
import com.seldezo.plugins.AbstractPlugInNotification
import com.seldezo.plugins.PlugInNotificationAction
import com.seldezo.plugins.PlugInNotificationFactory
import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ButtonHandler
import com.seldezo.pttbuttons.ButtonResult

class BackgroundKeyHandler(
        private val keyProcessor: ButtonHandler<out ButtonData>,
        private val pttKeyProcessor: ButtonHandler<out ButtonData>,
        private val foregroundTracker: ActivityTracker,
        private val notificationManager: PlugInNotificationFactory,
        private val logger: LogWriter,
        private var accounts: AccountService) : AccessibilityKeyHandler {
    /**
     * Set by start and cleared by stop; it gates handleKeyEvent and suppresses the prompt while
     * set.
     */
    private var started = false
    /**
     * True while the dialog is up and cleared by its dismiss listener, so another showPrompt call
     * meanwhile does nothing.
     */
    private var promptShowing = false

    /**
     * Handles this hardware button event. Returns whether it was handled.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!started) return false
        // Foreground events are not processed here, and returning false lets them pass on.
        if (foregroundTracker.isForeground) {
            logger.logWarning("(BUTTONS) Skipping accessibility event since ExampleApp is in the foreground $event")
            return false
        }
        logger.logWarning("(BUTTONS) Got background key event from accessibility service $event")
        // HANDLED and SHOULD_DEFER consume the event. IGNORED and NOT_HANDLED let it pass on.
        return when (keyProcessor.onKeyEvent(event)) {
            ButtonResult.HANDLED, ButtonResult.SHOULD_DEFER -> true
            ButtonResult.IGNORED, ButtonResult.NOT_HANDLED -> false
        }
    }

    override fun showPrompt(checkPreviouslyDismissed: Boolean, context: Activity) {
        if (promptShowing || started) return
        val account = accounts.getCurrentAccount()
        // With the flag check on and an account present, a stored true stops the prompt. Without
        // an account nothing is read or saved, so only the two guards above apply.
        if (checkPreviouslyDismissed && account != null && accounts.getSettings(account).getBoolean("accessibility_prompt_shown_previously", false)) {
            return
        }
        promptShowing = true
        // The mark is saved before the dialog appears, so a later check skips the prompt even if
        // this dialog is never answered.
        account?.let { accounts.getSettings(it).putBoolean("accessibility_prompt_shown_previously", true) }
        val notification = notificationManager.createDialog(context)
        notification.setDismissible(true)
        // The texts below are keys of the app's texts.
        (notification as AbstractPlugInNotification).translate = true
        notification.setTitle("accessibility_dialog_title")
        notification.setMessage("accessibility_dialog_body")
        notification.setActions(listOf(
            PlugInNotificationAction("cancel", "button_cancel", true, EmptyAction),
            PlugInNotificationAction("go_to_settings", "overlay_permission_settings", true, OpenSettingsAction(context))
        ))
        // This listener is the only place promptShowing returns to false.
        notification.setDismissListener { promptShowing = false }
        notification.setVisible(true)
    }

    @MainThread
    override fun start() {
        if (started) return

        logger.logWarning("(BUTTONS) Accessibility service starting, stopping media session")
        pttKeyProcessor.release()
        started = true
    }

    @MainThread
    override fun stop() {
        if (!started) return

        logger.logWarning("(BUTTONS) Accessibility service disabled, restarting media session");
        pttKeyProcessor.reset()
        started = false
    }
}
