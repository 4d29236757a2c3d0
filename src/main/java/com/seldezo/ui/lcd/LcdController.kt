/*
 * Shows mode names and contact names on a secondary LCD through the manager cached by LcdSupport.
 * A mode name stays for five seconds, then the screen switches to the work queue's current contact
 * or, without one, returns to its default state. Every draw first stops the timer, so new text
 * cancels the pending switch. The manager is read once at construction, so
 * LcdSupport.acquireManager must succeed before this class is built; otherwise every LCD call here
 * does nothing.
 */
package com.seldezo.ui.lcd

import android.content.Context
import android.graphics.Color
import contact.Contact
import app.device.TaskExecutor
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Logger
import com.seldezo.client.core.ModeContactView
import com.seldezo.platform.timer.BackgroundTimer
import com.seldezo.ui.ContactNames

class LcdController(
    private val context: Context,
    private val runner: TaskExecutor,
    private val client: ClientCore,
) : ModeContactView {

    private val timer = BackgroundTimer()
    private val lcdManager = LcdSupport.getManager()

    init {
        lcdManager?.registerEvent(context)
    }

    private fun restoreDefault() {
        Logger.logVerbose("(TELO) Restoring LCD to default")
        lcdManager?.flush(context)
        lcdManager?.unregisterEvent(context)
        // Events are registered again 250 ms after being unregistered, on the runner rather than
        // at once.
        runner.submitDelayed(object : Runnable {
            override fun run() {
                lcdManager?.registerEvent(context)
            }
        }, 250)
    }

    private fun drawText(s: CharSequence?) {
        // Stops any pending auto-clear from setMode before the new text is drawn.
        timer.stop()
        lcdManager?.clearContentArea(context, true)
        Logger.logVerbose("(TELO) Setting LCD text to $s")
        lcdManager?.drawText(context, 8, 20, 112, 36, 20, s.toString(), Color.WHITE, 1, 1)
    }

    override fun setMode(modeName: CharSequence?) {
        drawText(modeName)
        // The queue's contact is read when the timer fires, not when the mode is set.
        timer.schedule(5000, object : Runnable {
            override fun run() {
                timer.stop()
                if (client.getWorkQueue().contact == null) {
                    restoreDefault()
                } else {
                    setContact(client.getWorkQueue().contact)
                }
            }
        }, "auto clear lcd")
    }

    override fun setContact(contact: Contact?) {
        val text = if (contact == null) {
            null
        } else {
            // A contact of any other Contact type throws ClassCastException here.
            ContactNames.getContactDisplayName(contact as app.roster.Contact)
        }
        // A null contact and a contact with no display name both restore the default screen.
        if (text == null) {
            Logger.logVerbose("(TELO) Text for LCD was null")
            restoreDefault()
            return
        }
        drawText(text)
    }

    override fun clear() {
        lcdManager?.unregisterEvent(context)
    }
}
