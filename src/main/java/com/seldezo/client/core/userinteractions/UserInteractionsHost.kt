/*
 * What UserInteractionsController needs from its host: an activity check, runners, strings, an
 * alert sink, the stored restriction flag and reason, and refresh hooks.
 */
package com.seldezo.client.core.userinteractions

import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.core.ActionSink

internal interface UserInteractionsHost {

	val isActive: Boolean

	val backgroundRunner: TaskExecutor
	val languageManager: Strings?
	val alerter: ActionSink

	var isMdmRestricted: Boolean
	var restrictionReason: String?

	fun refreshState()
	fun clearAlerts()

	val disabledTouchReason: String
}
