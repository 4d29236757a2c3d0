package com.seldezo.pluginaccessibility

import android.app.Activity
import android.view.KeyEvent
import androidx.annotation.MainThread

/**
 * Key handling delegated by the accessibility service. Every member is meant to run on the main
 * thread.
 */
interface AccessibilityKeyHandler {

    /**
     * Handles this hardware button event. Returns whether it was handled.
     */
    @MainThread
    fun handleKeyEvent(event: KeyEvent): Boolean

    /**
     * Displays the accessibility prompt to the user.
     *
     * @param checkPreviouslyDismissed whether to check if this prompt was previously dismissed and
     * only display the prompt if it wasn't.
     */
    @MainThread
    fun showPrompt(checkPreviouslyDismissed: Boolean, context: Activity)

    /**
     * Called once the service is enabled and connected. stop() is called when it is disabled or
     * the plug-in stops.
     */
    @MainThread
    fun start()

    @MainThread
    fun stop()
}
