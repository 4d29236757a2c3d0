/*
 * Decorates a RestrictionSource. Reads, command handling and rejection pass straight through, and
 * only the status setter adds behaviour.
 */
package com.seldezo.platform.restriction

import chat.messages.restriction.OutgoingMessageRestrictionStatus
import chat.messages.restriction.RestrictionSource
import com.seldezo.ui.Svc
import org.json.JSONObject

/**
 * Forwards all calls to the wrapped restriction and shows the message of a new status.
 */

class RestrictionWrapper(
    private val restriction: RestrictionSource
) : RestrictionSource {

    override var status: OutgoingMessageRestrictionStatus
        get() = restriction.status
        set(status) {
            // The wrapped source is updated before any toast, so the status is stored even when
            // there is no message. A null message shows nothing.
            restriction.status = status
            status.message?.let { message ->
                Svc.showToast(message, null)
            }
        }

    override fun handleCommand(cmd: String, elem: JSONObject) = restriction.handleCommand(cmd, elem)

    override fun rejectCommand(cmd: String, reason: String) = restriction.rejectCommand(cmd, reason)
}
