/*
 * Backs the client's user-interaction restriction: the flag and reason are kept in the app config
 * store, text comes from the app string source, and refreshes go through the client.
 */
package com.seldezo.client.core.userinteractions

import app.device.TaskExecutor
import app.text2.Strings
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.core.ActionSink
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.TaskScheduler

internal class ClientUserInteractionsHost(private val client: ClientCore) : UserInteractionsHost {

	override val isActive: Boolean
		get() = client.isCurrentUserAdmin

	override val backgroundRunner: TaskExecutor
		get() = TaskScheduler.getInstance().backgroundRunner

	override val languageManager: Strings?
		get() = AppGlobals.networkFactory

	override val alerter: ActionSink
		get() = client.actionSink

	override val disabledTouchReason: String
		get() = AppGlobals.networkFactory?.getString("toast_default_touch_disable_reason") ?: ""

	/**
	 * Kept in the config store, not in memory, so every host instance reads the same flag.
	 */
	override var isMdmRestricted: Boolean
		get() = settings.getBooleanValue("mdmMessageRestrictionActive")
		set(restricted) {
			settings.setBooleanValue("mdmMessageRestrictionActive", restricted)
		}

	override var restrictionReason: String?
		get() {
			val defaultReason = AppGlobals.networkFactory?.getString("toast_default_touch_disable_reason") ?: ""
			return settings.getStringValue("mdmMessageRestrictionReason") ?: defaultReason
		}
		set(value) {
			settings.setStringValue("mdmMessageRestrictionReason", value)
		}

	override fun clearAlerts() {
		client.talkState.setKeepMessages(false)
	}

	/**
	 * Applies the account's current status and connection again through the client, with true as
	 * the last argument.
	 */
	override fun refreshState() {
		val myAccount = client.account
		val status = myAccount.getStatus()
		val connected = myAccount.isConnected
		client.runWhenReady { client.changeStatus(status, connected, true) }
	}

	/**
	 * Read again on each access.
	 */
	private val settings: ConfigStore
		get() = AppGlobals.config
}
