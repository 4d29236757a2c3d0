package com.seldezo.ui

import android.os.Bundle
import app.events.Event
import com.lanrinex.pocid.R
import com.seldezo.client.core.emergency.EnterReason
import com.seldezo.client.core.packet.LongEvent
import com.seldezo.platform.App
import com.seldezo.platform.AppGlobals

/**
 * Shows the emergency countdown over any screen. "Send" starts emergency mode at once; closing the
 * dialog cancels the countdown (see EmergencyAlertBackCallback). The client counts down and starts
 * or cancels the emergency itself when the countdown runs out.
 */
class SendEmergencyAlertActivity : SeldezoActivityBase() {
    var dialog2: BaseDialog? = null
    private var sending = false
    private var timedOut = false
    private var reverse = false
    private var secondsLeft = 5L

    companion object {
        @JvmStatic
        fun isSending(activity: SendEmergencyAlertActivity): Boolean = activity.sending

        @JvmStatic
        fun isTimedOut(activity: SendEmergencyAlertActivity): Boolean = activity.timedOut

        /**
         * True when the countdown ends in a cancel instead of emergency mode.
         */
        @JvmStatic
        fun isReverse(activity: SendEmergencyAlertActivity): Boolean = activity.reverse
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setLightTheme(AppGlobals.getConfig().getLightTheme().value)
        setTheme(if (isLightTheme()) R.style.Invisible_White else R.style.Invisible_Black)
        super.onCreate(savedInstanceState)
        val client = App.getClient()
        val emergency = client?.statusStore
        if (client == null || !client.isSignedIn() || emergency == null || !emergency.isCountdownActive) {
            finish()
            return
        }
        reverse = emergency.isSilent
        setShowOverLockScreen(true, true, true, true)
        showCountdown()
    }

    private fun showCountdown() {
        if (isFinishing || dialog2 != null) {
            return
        }
        val strings = AppGlobals.getLocalizer()
        val dialog = EmergencyAlertBackCallback(this)
        dialog2 = dialog
        dialog.createDialog(this, countdownText(), null)
        dialog.setPositiveButton(strings.getString("emergency_start")) { _, _ ->
            sending = true
            App.getClient()?.statusStore?.startEmergency(EnterReason.SEND)
            dialog.dismiss()
        }
        dialog.setNegativeButton(strings.getString("button_cancel")) { _, _ ->
            dialog.dismiss()
        }
        dialog.showDialog()
    }

    private fun countdownText(): CharSequence {
        return AppGlobals.getLocalizer().getString("emergency_button_click_toast") + " (" + secondsLeft + ")"
    }

    override fun setData(e: Event) {
        super.setData(e)
        if (e is LongEvent) {
            secondsLeft = e.value
            if (secondsLeft <= 0L) {
                // The client resolves the countdown; the dialog's dismissal closes the screen.
                timedOut = true
                dialog2?.dismiss()
            } else {
                dialog2?.setMessage(countdownText())
            }
        } else if (e.getType2() == 72 && App.getClient()?.isSignedIn() != true) {
            dialog2?.dismissDialog()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isFinishing) {
            dialog2?.dismissDialog()
        }
    }
}
