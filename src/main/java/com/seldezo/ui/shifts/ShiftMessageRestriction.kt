/*
 * Message restriction policy that depends on the shift manager's state.
 */
package com.seldezo.ui.shifts

import chat.messages.Message
import chat.messages.restriction.RestrictionPolicy

class ShiftMessageRestriction(private val shifts: ShiftManager) : RestrictionPolicy {

    override fun check(message: Message): RestrictionPolicy.RestrictionResult {
        // Everything is allowed while enabledFlag is off; otherwise a message is blocked only if a
        // shift is pending and its messageId is below reconnectDelay.
        return when {
            !shifts.enabledFlag.value -> RestrictionPolicy.RestrictionResult.ALLOWED
            shifts.isPending() && message.messageId < shifts.reconnectDelay -> {
                RestrictionPolicy.RestrictionResult.BLOCKED
            }
            else -> RestrictionPolicy.RestrictionResult.ALLOWED
        }
    }
}
