/*
 * Turns commands and enable or disable intents into a stored interaction restriction on the host,
 * and reports it as an outgoing-message restriction.
 */
package com.seldezo.client.core.userinteractions

import chat.messages.restriction.OutgoingMessageRestrictionStatus
import chat.messages.restriction.RestrictionSource
import org.json.JSONObject

internal class UserInteractionsController(private val host: UserInteractionsHost?) : RestrictionSource {

	private val isHostActive: Boolean
		get() = host?.isActive == true

	/**
	 * Alerts are cleared only when disabling for an active host; the flag, the reason and the
	 * refresh are then applied in that order. With a null host, nothing happens.
	 */
	private fun applyInteractionState(disabled: Boolean, reason: String?) {
		if (disabled && isHostActive) {
			host?.clearAlerts()
		}
		host?.let {
			it.isMdmRestricted = disabled
			it.restrictionReason = reason
			it.refreshState()
		}
	}

	override fun handleCommand(command: String, obj: JSONObject): Boolean =
		when (command) {
			"enable_user_interactions" -> {
				applyInteractionState(false, null)
				true
			}
			else -> false
		}

	/**
	 * Restricted only for an active host with the flag set; the setter ignores its value and
	 * refreshes the alerter on the background runner.
	 */
	override var status: OutgoingMessageRestrictionStatus
		get() = OutgoingMessageRestrictionStatus(
			isHostActive && host?.isMdmRestricted == true,
			"user_interactions",
			host?.restrictionReason
		)
		set(status) {
			host?.backgroundRunner?.submit { host.alerter.refresh() }
		}

	override fun rejectCommand(command: String, extras: String): Boolean =
		when (command) {
			"com.seldezo.intent.userInteractions.enable" -> {
				applyInteractionState(false, extras)
				true
			}
			"com.seldezo.intent.userInteractions.disable" -> {
				applyInteractionState(true, extras)
				true
			}
			else -> false
		}
}
