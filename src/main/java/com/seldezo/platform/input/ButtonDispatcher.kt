/*
 * Decides whether a PTT button event is handled, ignored or not handled, and fills the incoming
 * button from its stored assignment. Only AudioPttButton and HardwarePttButton are considered. An
 * assigned button is filled from the stored assignment; an unassigned hardware key may be flagged
 * emergency-only before the button policy check. The session's connected channel drives the
 * emergency checks. dispatch and dispatchFallback take identical steps.
 */
package com.seldezo.platform.input

import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.buttons.AudioPttButton
import com.seldezo.platform.buttons.EmergencyButtonWrapper
import com.seldezo.platform.buttons.HardwarePttButton

class ButtonDispatcher(private val session: ClientCore?) {

    /**
     * Hardware buttons are looked up by key code, all others by id.
     */
    private fun resolveButton(button: Contact): Contact? {
        return if (button is HardwarePttButton) {
            AppGlobals.getPttButtons().getKeyAssignment(button.keyCode)
        } else {
            AppGlobals.getPttButtons().getButtonById(button.id)
        }
    }

    /**
     * Only a restricted channel without permission two narrows the result; then a button passes
     * only when EmergencyButtonWrapper.create gives no wrapper for it. A null session, a null
     * status store or no connected channel allows the button.
     */
    private fun isPolicyAllowed(button: Contact): Boolean {
        val statusStore = session?.statusStore ?: return true
        val channel = statusStore.getConnectedContact()
        if (channel != null && channel.isRestricted() && !channel.hasPermissionTwo()) {
            return EmergencyButtonWrapper.create(button, channel) == null
        }
        return true
    }

    /**
     * Skips only hardware buttons that are emergency candidates, and only when
     * EmergencyButtonWrapper.create returns null for the current channel. An unassigned button is
     * a candidate when shouldWrap accepts it; an assigned one is a candidate when it is marked
     * emergencyOnly.
     */
    private fun shouldSkip(button: Contact): Boolean {
        if (resolveButton(button) == null) {
            if (button !is HardwarePttButton || !EmergencyButtonWrapper.shouldWrap(button)) {
                return false
            }
            val channel = session?.statusStore?.getConnectedContact()
            if (EmergencyButtonWrapper.create(button, channel) != null) {
                return false
            }
        } else {
            if (button !is HardwarePttButton || !button.emergencyOnly) {
                return false
            }
            val channel = session?.statusStore?.getConnectedContact()
            if (EmergencyButtonWrapper.create(button, channel) != null) {
                return false
            }
        }
        return true
    }

    fun dispatch(button: Contact): ButtonHandleResult {
        val buttonHandleResult = ButtonHandleResult.HANDLED
        if (button !is AudioPttButton && button !is HardwarePttButton) {
            return ButtonHandleResult.NOT_HANDLED
        }
        if (shouldSkip(button)) {
            return ButtonHandleResult.IGNORED
        }
        val resolveButton = resolveButton(button)
        // An unassigned hardware key that can be wrapped is marked emergencyOnly before
        // isButtonAllowed runs, so the policy check sees the flag.
        if (resolveButton == null) {
            if (button is HardwarePttButton) {
                val channel = session?.statusStore?.getConnectedContact()
                if (EmergencyButtonWrapper.create(button, channel) != null) {
                    button.emergencyOnly = true
                }
            }
            return if (!AppGlobals.getPttButtons().isButtonAllowed(button, isPolicyAllowed(button))) ButtonHandleResult.IGNORED else buttonHandleResult
        }
        // For an assigned button, the stored assignment's copyTo is applied to the incoming button
        // and the result is HANDLED without any policy check.
        resolveButton.copyTo(button)
        return buttonHandleResult
    }

    fun dispatchFallback(button: Contact): ButtonHandleResult {
        val buttonHandleResult = ButtonHandleResult.HANDLED
        if (button !is AudioPttButton && button !is HardwarePttButton) {
            return ButtonHandleResult.NOT_HANDLED
        }
        if (shouldSkip(button)) {
            return ButtonHandleResult.IGNORED
        }
        val resolveButton = resolveButton(button)
        if (resolveButton == null) {
            if (button is HardwarePttButton) {
                val channel = session?.statusStore?.getConnectedContact()
                if (EmergencyButtonWrapper.create(button, channel) != null) {
                    button.emergencyOnly = true
                }
            }
            return if (!AppGlobals.getPttButtons().isButtonAllowed(button, isPolicyAllowed(button))) ButtonHandleResult.IGNORED else buttonHandleResult
        }
        resolveButton.copyTo(button)
        return buttonHandleResult
    }
}
