/*
 * Decides whether a button press or release is an emergency action and drives the client's
 * emergency state. Both entry points first require a ready client and a connected contact whose
 * hasPermissionTwo is false. They then accept type 2 presses on Aina or PTT buttons, type 1
 * presses on BluSkye buttons, or any button for which an emergency wrapper can be created. A press
 * either ends an active emergency from a Telo-matching hardware key or starts a hardware press,
 * and a release cancels a pending hardware press timer.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.client.core.emergency.ButtonSource
import com.seldezo.client.core.emergency.DismissReason
import com.seldezo.client.core.emergency.EmergencyManager
import com.seldezo.platform.buttons.AinaButton
import com.seldezo.platform.buttons.BluSkyePttButton
import com.seldezo.platform.buttons.EmergencyButtonWrapper
import com.seldezo.platform.buttons.HardwarePttButton
import com.seldezo.platform.buttons.PttButton
import com.seldezo.platform.buttons.TeloKeys

class EmergencyButtonHandler(private val client: ClientCore?) {
    private fun isEmergencyButton(
        emergency: EmergencyManager,
        button: Contact,
        pressType: Int
    ): Boolean {
        val channel = emergency.getConnectedContact()
        if (!emergency.isClientReady() || channel == null || channel.hasPermissionTwo()) {
            return false
        }

        // A long press on AinaButton and PttButton counts as an emergency press
        if (((button is AinaButton) || (button is PttButton)) && pressType == 2) {
            return true
        }

        // A short press on BluSkye counts as an emergency press
        if (button is BluSkyePttButton && pressType == 1) {
            return true
        }

        // For all other buttons, the check passes only when the wrapper factory returns a wrapper
        // for this button and channel.
        return EmergencyButtonWrapper.ButtonWrapperFactory.create(button, channel) != null
    }

    fun handlePress(button: Contact, pressType: Int): ButtonHandleResult {
        val client = client ?: return ButtonHandleResult.NOT_HANDLED
        val emergency = client.statusStore
        if (!isEmergencyButton(emergency, button, pressType)) return ButtonHandleResult.NOT_HANDLED
        // The let gives false only for a hardware button while an emergency is active and the
        // button matches the Telo keys, and that case ends the emergency. Non-hardware buttons
        // give null, which is not false, so they go on to onHardwarePress.
        if ((button as? HardwarePttButton)?.let { hardwareButton ->
                !emergency.isActive() || !TeloKeys.matchesButton(hardwareButton)
            } == false
        ) {
            emergency.endEmergency(DismissReason.HARDWARE, null, null, null, false)
            return ButtonHandleResult.HANDLED
        }

        emergency.onHardwarePress(ButtonSource.HARDWARE)
        return ButtonHandleResult.HANDLED
    }

    fun handleRelease(button: Contact, pressType: Int): ButtonHandleResult {
        val client = client ?: return ButtonHandleResult.NOT_HANDLED
        val emergency = client.statusStore
        if (!isEmergencyButton(emergency, button, pressType)) return ButtonHandleResult.NOT_HANDLED
        // A release counts as handled only while a hardware press timer exists, so later releases
        // pass on to the other handlers.
        if (!emergency.hasHardwarePressTimer()) return ButtonHandleResult.NOT_HANDLED
        emergency.cancelHardwarePress()
        return ButtonHandleResult.HANDLED
    }
}
