package com.seldezo.platform

import android.content.Context
import android.content.Intent
import app.device.TaskExecutor
import app.dispatch.CallEnvironment
import app.expiry.ConnectionHandler
import app.lifecycle.ActivityTracker
import chat.messages.MessageSession
import app.roster.ContactList
import app.roster.UserMenuView
import app.text2.Strings
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactListProvider
import com.seldezo.client.core.NotificationHandler
import com.seldezo.client.core.PttButtonManager
import com.seldezo.client.core.incoming.ImageLoader
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.client.core.login.LoginResponse
import com.seldezo.core.AccountInfo
import com.seldezo.core.ActionSink
import com.seldezo.core.ActivityNavigator
import com.seldezo.core.LogSink
import com.seldezo.core.LogWriter
import com.seldezo.core.ManagerProvider
import com.seldezo.core.SettingsProvider
import com.seldezo.core.bluetooth.ButtonBridge
import com.seldezo.core.bluetooth.ButtonManager
import com.seldezo.ui.AdhocContactProvider
import com.seldezo.ui.addons.AddOnRegistry
import com.seldezo.ui.overlay.OverlayController
import com.seldezo.ui.overlay.OverlayManager

/**
 * The process-wide holder [App] under the names its callers use: static getters for Java and
 * Kotlin calls, properties for Kotlin reads. Every read goes to App, so nothing is cached here
 * except the fields that Java reads directly, which the setters keep in step.
 */
object AppGlobals {
	@JvmField
	val instance: App = App

	/** Read as fields by Java; [setConfig] and [setUIRunner] assign them. */
	@JvmField
	var uiConfig: ConfigStore? = null
	@JvmField
	var uiSettings: ConfigStore? = null
	@JvmField
	var appearance: ConfigStore? = null
	@JvmField
	var mainRunner: TaskExecutor? = null

	@get:JvmName("configValue")
	@set:JvmName("configValue")
	lateinit var config: ConfigStore

	@JvmStatic
	fun getConfig(): ConfigStore = App.config

	@JvmStatic
	fun setConfig(value: ConfigStore) {
		App.config = value
		App.theme = value
		config = value
		uiConfig = value
		uiSettings = value
		appearance = value
	}

	@JvmStatic
	fun getPreferences(): ConfigStore = App.config

	// Logging
	@JvmStatic
	fun getCoreSettings(): LogWriter = App.coreSettings
	val coreSettings: LogWriter
		@JvmName("coreSettingsValue") get() = App.coreSettings
	@JvmStatic
	fun getLogger(): LogWriter = App.coreSettings
	@JvmStatic
	fun getLogWriter(): LogWriter = App.coreSettings
	@JvmStatic
	fun getDiagnostics(): LogWriter = App.coreSettings
	@JvmStatic
	fun getInstance(): LogWriter = App.coreSettings
	@JvmStatic
	fun getCoreRuntime(): LogSink = App.coreRuntime
	@JvmStatic
	fun getErrorReporter(): LogSink? = App.coreRuntime

	// Screen text
	@JvmStatic
	fun getNetworkFactory(): Strings = App.networkFactory
	val networkFactory: Strings
		@JvmName("networkFactoryValue") get() = App.networkFactory
	@JvmStatic
	fun getStrings(): Strings = App.networkFactory
	val strings: Strings
		@JvmName("stringsValue") get() = App.networkFactory
	@JvmStatic
	fun getLocalizer(): Strings = App.networkFactory

	// The signed-in client
	@JvmStatic
	fun getClient(): ClientCore? = App.client
	val client: ClientCore?
		@JvmName("clientValue") get() = App.client
	@JvmStatic
	fun getCore(): ClientCore? = App.client
	@JvmStatic
	fun getCoreClient(): ClientCore? = App.client
	@JvmStatic
	fun getEngine(): ClientCore? = App.client
	@JvmStatic
	fun getTransport(): ClientCore? = App.client

	@JvmStatic
	fun getCurrentAccount(): ClientSession? = App.currentAccount
	val currentAccount: ClientSession?
		@JvmName("currentAccountValue") get() = App.currentAccount
	@JvmStatic
	fun getClientSession(): ClientSession? = App.currentAccount
	@JvmStatic
	fun getLocalAccounts(): ClientSession? = App.currentAccount

	/** The signed-in client's contacts, or null when there is no client. */
	@JvmStatic
	fun getContactList(): ContactList? = App.client?.getContactList()
	val contactList: ContactList?
		@JvmName("contactListValue") get() = App.client?.getContactList()

	@JvmStatic
	fun setSessionManager(value: ContactListProvider?) {
		App.sessionManager = value
	}

	/** The application's package and title, for the task description. */
	@JvmStatic
	fun getAppInfo(): AppInfo = AppInfo(App.appContext.packageName, App.appContext)

	/** The contact overlays' controller. */
	@JvmStatic
	fun getOverlayController(): OverlayController = OverlayManager.instance

	// Runners
	@JvmStatic
	fun getUiRunner(): TaskExecutor = App.uiRunner
	@JvmStatic
	fun getUIRunner(): TaskExecutor = App.uiRunner
	@JvmStatic
	fun getUiExecutor(): TaskExecutor = App.uiRunner
	@JvmStatic
	fun getTaskRunner(): TaskExecutor = App.uiRunner

	@JvmStatic
	fun setUIRunner(value: TaskExecutor) {
		App.uiRunner = value
		mainRunner = value
	}

	// Context and screens
	@JvmStatic
	fun getAppContext(): Context = App.appContext
	val appContext: Context
		@JvmName("appContextValue") get() = App.appContext
	@JvmStatic
	fun getApplicationContext(): Context = App.appContext

	@JvmStatic
	fun getUiManager(): ActivityNavigator = App.uiManager
	val uiManager: ActivityNavigator
		@JvmName("uiManagerValue") get() = App.uiManager
	@JvmStatic
	fun getActivityNavigator(): ActivityNavigator = App.uiManager
	@JvmStatic
	fun setUIManager(value: ActivityNavigator) {
		App.uiManager = value
	}

	@JvmStatic
	fun getActivityTracker(): ActivityTracker = App.activityTracker
	@JvmStatic
	fun getLazyHelper(): ActivityTracker = App.activityTracker
	val lazyHelper: ActivityTracker
		@JvmName("lazyHelperValue") get() = App.activityTracker

	/** The call environment is built on the first read of the returned value. */
	@JvmStatic
	fun getStatsLazy(): Lazy<CallEnvironment> = lazy { App.callEnvironment }

	@JvmStatic
	fun getLaunchIntent(): Intent? = App.launchIntent
	@JvmStatic
	fun getMainIntent(): Intent? = App.launchIntent
	@JvmStatic
	fun setLaunchIntent(value: Intent?) {
		App.launchIntent = value
	}

	@JvmStatic
	fun getMainScreen(): AdhocContactProvider? = App.mainScreen

	// State flags
	@JvmStatic
	fun isRunning(): Boolean = App.running
	@JvmStatic
	fun setRunning(value: Boolean) {
		App.running = value
	}
	@JvmStatic
	fun getPaused(): Boolean = App.paused
	@JvmStatic
	fun setPaused(value: Boolean) {
		App.paused = value
	}
	@JvmStatic
	fun isReady(): Boolean = App.ready
	@JvmStatic
	fun getLoginResponse(): LoginResponse? = App.loginResponse

	// Services and registries
	@JvmStatic
	fun getPttButtons(): PttButtonManager = App.pttButtons
	@JvmStatic
	fun getRoster(): MessageEnvironment? = App.roster
	@JvmStatic
	fun getImageCache(): ImageLoader? = App.imageLoader
	@JvmStatic
	fun getNotifier(): NotificationHandler = App.notifier
	@JvmStatic
	fun getSettings(): ActionSink? = App.settings
	@JvmStatic
	fun getAnalyticsTracker(): ButtonManager? = App.buttonManager
	@JvmStatic
	fun getSppClient(): ButtonBridge = App.sppClient
	val sppClient: ButtonBridge
		@JvmName("sppClientValue") get() = App.sppClient
	@JvmStatic
	fun getMessageManager(): MessageSession = App.messageManager
	@JvmStatic
	fun getSoundPlayer(): ConnectionHandler? = App.soundPlayer
	@JvmStatic
	fun getServiceRegistry(): UserMenuView = App.serviceRegistry
	@JvmStatic
	fun getClientListener(): AccountInfo = App.clientListener
	@JvmStatic
	fun getDefaultListener(): AccountInfo = App.defaultListener

	@JvmStatic
	fun getAddOnRegistry(): AddOnRegistry = App.addOnRegistry
	@JvmStatic
	fun setAddOnRegistry(value: AddOnRegistry) {
		App.addOnRegistry = value
	}

	@JvmStatic
	fun getPowerManagerFactory(): ManagerProvider = App.powerManagerFactory
	@JvmStatic
	fun setPowerManagerFactory(value: ManagerProvider) {
		App.powerManagerFactory = value
	}

	@JvmStatic
	fun getPersistentStorageFactory(): SettingsProvider = App.persistentStorageFactory
	@JvmStatic
	fun getStorage(): SettingsProvider = App.persistentStorageFactory
	@JvmStatic
	fun setPersistentStorageFactory(value: SettingsProvider) {
		App.persistentStorageFactory = value
	}

	@JvmStatic
	fun getContactView(): PlatformService? = App.contactView
	@JvmStatic
	fun setContactView(value: PlatformService?) {
		App.contactView = value
	}
}
