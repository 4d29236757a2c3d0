package com.seldezo.platform

import android.content.Context
import android.content.Intent
import app.location.LocationProvider
import app.text2.Strings
import chat.messages.MessageSession
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactListProvider
import com.seldezo.client.core.NotificationHandler
import com.seldezo.client.core.PttButtonManager
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.client.core.session.SessionContext
import com.seldezo.core.AccountInfo
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import com.seldezo.ui.AdhocContactProvider
import com.seldezo.ui.addons.AddOnRegistry

/**
 * The process-wide holder [App] under the name the client set-up uses. Every member reads and
 * writes App, so both names see the same values.
 */
object Environment {
	val logger: LogWriter
		get() = App.coreSettings

	@JvmStatic
	fun getCoreSettings(): LogWriter = App.coreSettings

	val appContext: Context
		@JvmName("appContextValue") get() = App.appContext

	@JvmStatic
	fun getAppContext(): Context = App.appContext

	val config: ConfigStore
		get() = App.config

	val strings: Strings
		get() = App.networkFactory

	var client: ClientCore?
		@JvmName("clientValue") get() = App.client
		set(value) {
			App.client = value
		}

	@JvmStatic
	fun getClient(): ClientCore? = App.client

	var pttButtons: PttButtonManager
		get() = App.pttButtons
		set(value) {
			App.pttButtons = value
		}

	val settings: ActionSink?
		@JvmName("settingsValue") get() = App.settings

	@JvmStatic
	fun setSettings(value: ActionSink?) {
		App.settings = value
	}

	var clientListener: AccountInfo
		get() = App.clientListener
		set(value) {
			App.clientListener = value
		}

	var roster: MessageEnvironment?
		get() = App.roster
		set(value) {
			App.roster = value
		}

	var sessionManager: ContactListProvider?
		get() = App.sessionManager
		set(value) {
			App.sessionManager = value
		}

	var notifier: NotificationHandler
		get() = App.notifier
		set(value) {
			App.notifier = value
		}

	var messageManager: MessageSession
		get() = App.messageManager
		set(value) {
			App.messageManager = value
		}

	var mainScreen: AdhocContactProvider?
		get() = App.mainScreen
		set(value) {
			App.mainScreen = value
		}

	var contactStore: SessionContext?
		get() = App.contactStore
		set(value) {
			App.contactStore = value
		}

	var locationManager: LocationProvider
		get() = App.locationManager
		set(value) {
			App.locationManager = value
		}

	@JvmStatic
	fun getAddOnRegistry(): AddOnRegistry = App.addOnRegistry

	@JvmStatic
	fun getContactView(): PlatformService? = App.contactView

	/**
	 * An intent that opens the main screen.
	 */
	@JvmStatic
	fun createMainIntent(): Intent = App.uiManager.createIntent()
}
