/*
 * Turns one vendor broadcast about audio PTT state into a simulated button event. It uses the
 * button assigned to key 675, or a new hardware button named "675" when no button is assigned to
 * that key.
 */
package com.seldezo.platform.buttons

import android.content.Intent
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.client.core.PttButtonManager
import com.seldezo.platform.input.SimulatedPttButton
import com.seldezo.pttbuttons.ButtonEvent

/**
 * Maps Honeywell audio PTT state intents to button events: state 0 is a release, state 1 a press.
 */
internal object HoneywellIntentMapper {

    private fun getDefaultButton(buttons: PttButtonManager): HardwarePttButton {
        return buttons.getKeyAssignment(675)
                ?: return HardwarePttButton(Analytics.getIdGenerator().generate(), "675", Contact.Mode.HOLD_TO_TALK, true)
    }

    fun fromIntent(intent: Intent, buttons: PttButtonManager): ButtonEvent<Contact>? {
        val action: String? = intent.action
        if (action == "com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE") {
            // A missing extra reads as -1, and any state other than 0 or 1 falls through to a null
            // result.
            val state: Int = intent.getIntExtra("audioPTTState", -1)
            when (state) {
                0 -> {
                    return SimulatedPttButton(getDefaultButton(buttons), ButtonEvent.State.RELEASED, 0)
                }

                1 -> {
                    return SimulatedPttButton(getDefaultButton(buttons), ButtonEvent.State.PRESSED, 0)
                }
            }
        }
        return null
    }
}
