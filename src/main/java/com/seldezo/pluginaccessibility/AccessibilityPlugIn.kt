/*
 * Plug-in that owns the accessibility key handler. start3 creates the handler, subscribes two
 * event handlers and registers the plug-in with AccessibilityPlugInFactory, where the
 * accessibility service picks it up. stop stops the handler and drops it. The companion helpers
 * expose the fixed button types and check whether any of them are present.
 */
package com.seldezo.pluginaccessibility

import android.content.Intent
import com.seldezo.core.PttButtonRepository
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.pttbuttons.ButtonSourceType

class AccessibilityPlugIn : PlugIn {

    private val buttons = arrayOf(
        ButtonSourceType.Hardware,
        ButtonSourceType.Headset1,
        ButtonSourceType.Headset2,
        ButtonSourceType.Headset3
    )

    /**
     * Null before start3 and after stop; callers reach it through safe calls, so events arriving
     * then do nothing.
     */
    var keyHandler: AccessibilityKeyHandler? = null
        private set

    override fun createIntent(): Intent? {
        super.createIntent()
        return null
    }

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        keyHandler = BackgroundKeyHandler(environment.pttButtons, environment.pttButtons, environment.network, environment.notificationManager, environment.logger, environment.accountService)

        environment.links.subscribe(1, AccessibilityEventHandler(kindHasAux, this, environment))
        environment.links.subscribe(118, AccessibilityEventHandler(kindButtonEvent, this, environment))
        // Attached after keyHandler is set, so the service's attach callback sees a non-null
        // handler.
        AccessibilityPlugInFactory.attach(this, environment)
        onComplete()
    }

    override fun stop() {
        keyHandler?.stop()
        keyHandler = null
    }

    companion object {
        fun getButtons(plugIn: AccessibilityPlugIn): Array<ButtonSourceType> = plugIn.buttons

        fun hasActiveButtons(plugIn: AccessibilityPlugIn, repo: PttButtonRepository): Boolean {
            val accessibilityButtons = repo.getButtons(getButtons(plugIn))
            return accessibilityButtons.isNotEmpty()
        }
    }
}
