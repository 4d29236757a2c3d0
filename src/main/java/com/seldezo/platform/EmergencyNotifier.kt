/*
 * Starts the emergency screens and sends emergency alerts through the client core. The
 * confirm-exit launcher packs its arguments into intent extras. The send-alert launcher goes
 * through a PendingIntent and starts the activity directly if that intent was canceled. sendAlert
 * maps the button source and sends a channel alert with a localized string, while sendAlertFor
 * only records an analytics event with the outcome and button labels.
 */
package com.seldezo.platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import contact.ChannelUser
import app.roster.ChannelContact
import app.roster.Contact
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.emergency.ButtonSource
import com.seldezo.client.core.emergency.DismissReason
import com.seldezo.client.core.emergency.EnterReason
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.ui.ConfirmEmergencyExitActivity
import com.seldezo.ui.SendEmergencyAlertActivity

class EmergencyNotifier(private val client: ClientCore){
    companion object {
        @JvmStatic
        fun startConfirmExitActivity(
            context: Context?,
            exitMethod: DismissReason,
            contact: Contact?,
            subchannel: String?,
            channelUser: ChannelUser?,
            savePromptAnswer: Boolean,
        ) {
            // exitMethod is sent as its toString text, and contactId and channelUser are left out
            // entirely when their values are null.
            val intent = Intent(context, ConfirmEmergencyExitActivity::class.java).apply {
                putExtra("exitMethod", exitMethod.toString())
                contact?.let {
                    putExtra("contactId", it.id)
                }
                putExtra("subchannel", subchannel)
                channelUser?.let {
                    putExtra("channelUser", it.toJson().toString())
                }
                putExtra("history", savePromptAnswer)
            }
            // With a null context the intent is still built, but nothing is started.
            context?.startActivity(intent)
        }

        @JvmStatic
        fun startSendAlertActivity(context: Context) {
            val sendAlertIntent = Intent(context, SendEmergencyAlertActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras.
            val pendingIntent = PendingIntent.getActivity(context, 0, sendAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                App.getCoreSettings().logError("(EMERGENCY) Failed to start an emergency activity using pending intent", e)
                context.startActivity(sendAlertIntent)
            }
        }
    }

    fun sendAlert(contact: Contact, subchannel: String?, buttonSource: ButtonSource?) {
        // Only HARDWARE maps to a hardware button; null and every other source count as screen.
        val source = when (buttonSource) {
            ButtonSource.HARDWARE -> ButtonSourceType.Hardware
            else -> ButtonSourceType.Screen
        }

        // The contact is cast to ChannelContact, so any other Contact type throws
        // ClassCastException here.
        client.sendEmergencyChannelAlert(
            contact as ChannelContact,
            App.getNetworkFactory().getString("emergency_call_alert"),
            subchannel,
            source,
        )
    }

    fun sendAlertFor(initiateResult: EnterReason, buttonSource: ButtonSource?) {
        Analytics.getAnalytics().logEvent(
            InternalEvent("emergency_mode_initiated").apply {
                putProperty2("outcome", initiateResult.label())
                putProperty2("button", buttonSource?.label())
            }
        )
    }
}
