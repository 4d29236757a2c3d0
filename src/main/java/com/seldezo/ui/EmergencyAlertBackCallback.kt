/*
 * Closes the emergency alert activity when its dialog is dismissed, stopping the emergency unless
 * sending has begun.
 */
package com.seldezo.ui

import com.seldezo.client.core.emergency.EnterReason
import com.seldezo.platform.App

/**
 * Send emergency alert activity, close dialog.
 */
class EmergencyAlertBackCallback(private val activity: SendEmergencyAlertActivity) : BaseDialog(false, true, true) {
    override fun onDismissed() {
        activity.dialog2 = null
        val client = App.getClient()
        val status = client?.statusStore
        if (status != null) {
            if (!SendEmergencyAlertActivity.isSending(activity)) {
                if (SendEmergencyAlertActivity.isTimedOut(activity)) {
                    // After a timeout, only a reverse alert is stopped, as an automatic cancel;
                    // before a timeout, dismissal counts as a user cancel.
                    if (SendEmergencyAlertActivity.isReverse(activity)) {
                        status.stopEmergency(EnterReason.AUTOMATIC_CANCEL)
                    }
                } else {
                    status.stopEmergency(EnterReason.CANCEL)
                }
            }
        }
        activity.finish()
    }
}
