/*
 * Holds the process-wide state as one singleton: service references assigned at startup, run
 * flags, and the current client. Lateinit members throw UninitializedPropertyAccessException if
 * read before they are assigned, while nullable ones such as client stay null until set. Several
 * values are worked out on each read rather than stored: clientListener and currentAccount follow
 * whichever client is current. The call environment and activity tracker are built lazily on first
 * read by provider objects that themselves read App, so App's own state must be ready by then. The
 * get-prefixed functions at the end return the same properties under extra names.
 */
package com.seldezo.platform

import android.content.Context
import android.content.Intent
import app.device.TaskExecutor
import app.dispatch.CallEnvironment
import app.expiry.ConnectionHandler
import app.lifecycle.ActivityTracker
import app.location.LocationProvider
import chat.messages.MessageSession
import app.roster.UserMenuView
import app.roster.DefaultContactController
import app.text2.Strings
import com.seldezo.client.accounts.AccountRegistry
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactListProvider
import com.seldezo.client.core.EmptyTextProvider
import com.seldezo.client.core.NotificationHandler
import com.seldezo.client.core.NullNotifications
import com.seldezo.client.core.PttButtonManager
import com.seldezo.client.core.incoming.ImageLoader
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.client.core.login.LoginResponse
import com.seldezo.client.core.session.SessionContext
import com.seldezo.core.AccountInfo
import com.seldezo.core.ActionSink
import com.seldezo.core.ActivityNavigator
import com.seldezo.core.AppState
import com.seldezo.core.LogSink
import com.seldezo.core.LogWriter
import com.seldezo.core.ManagerProvider
import com.seldezo.core.SettingsProvider
import com.seldezo.core.bluetooth.ButtonBridge
import com.seldezo.core.bluetooth.ButtonManager
import com.seldezo.ui.AdhocContactProvider
import com.seldezo.ui.addons.AddOnRegistry

object App {
   @JvmStatic
   lateinit var powerManagerFactory: ManagerProvider
   @JvmStatic
   lateinit var persistentStorageFactory: SettingsProvider
   @JvmStatic
   @get:JvmName("locationManagerValue")
   lateinit var locationManager: LocationProvider
   @JvmStatic
   var buttonManager: ButtonManager? = null
   @JvmStatic
   lateinit var sppClient: ButtonBridge
   @JvmStatic
   lateinit var messageManager: MessageSession
   /**
    * Created on the first read of callEnvironment and kept afterwards. ClientFactoryProvider uses
    * App.client!!, so a first read while client is null throws, and a later read tries again. Once
    * built, the value stays bound to the client that was set at that moment.
    */
   private val statsLazy: Lazy<CallEnvironment> = lazy(ClientFactoryProvider)
   /**
    * Built on the first read of activityTracker from coreRuntime, so AppState must be able to
    * supply its log sink by then.
    */
   private val lazyHelper: Lazy<ActivityTracker> = lazy(NetworkFactoryProvider)
   @JvmStatic
   var running = false
   @JvmStatic
   var paused = false
   @JvmStatic
   @get:JvmName("uiRunnerValue")
   lateinit var uiRunner: TaskExecutor
   @JvmStatic
   @get:JvmName("loginResponseValue")
   var loginResponse: LoginResponse? = null
   @JvmStatic
   var ready = false
   @JvmStatic
   @get:JvmName("clientValue")
   var client: ClientCore? = null
   @JvmStatic
   @get:JvmName("configValue")
   lateinit var config: ConfigStore
   @JvmStatic
   @get:JvmName("settingsValue")
   var settings: ActionSink? = null
   @JvmStatic
   @get:JvmName("contactStoreValue")
   var contactStore: SessionContext? = null
   @JvmStatic
   var sessionManager: ContactListProvider? = null
   @JvmStatic
   var imageLoader: ImageLoader? = null
   @JvmStatic
   @get:JvmName("rosterValue")
   var roster: MessageEnvironment? = null
   @JvmStatic
   var mainScreen: AdhocContactProvider? = null
   @JvmStatic
   var soundPlayer: ConnectionHandler? = null
   @JvmStatic
   @get:JvmName("uiManagerValue")
   lateinit var uiManager: ActivityNavigator
   @JvmStatic
   @get:JvmName("contactViewValue")
   var contactView: PlatformService? = null

   // Callers get a copy so the stored intent stays unchanged
   @JvmStatic
   var launchIntent: Intent? = null
      /**
       * A null stored intent reads as null, and every read builds a new Intent, so two reads never
       * return the same object.
       */
      @JvmName("launchIntentValue") get() = field?.let { Intent(it) }

   /**
    * These default to stand-ins so callers need no null checks before the real implementations
    * are assigned; the account settings stand-in is the built-in servers, as for no account.
    */
   @JvmStatic
   var notifier: NotificationHandler = NullNotifications()
   @JvmStatic
   @get:JvmName("networkFactoryValue")
   var networkFactory: Strings = EmptyTextProvider()
   @JvmStatic
   var clientListener: AccountInfo = DefaultServers()
      // The signed-in account's network (a custom network's downloaded config), else the default one.
      get() = client?.getDefaultSendTarget() ?: field
   /**
    * Unlike clientListener, this one has no custom getter: it returns whatever was last assigned,
    * whatever the client.
    */
   @JvmStatic
   var defaultListener: AccountInfo = DefaultServers()
   /**
    * Built once when App is first initialized. The providers passed in read App.client each time
    * they are invoked, so they reflect later client changes without this being rebuilt.
    */
   @JvmStatic
   val serviceRegistry: UserMenuView = DefaultContactController(AccountTokenProvider, ClientConfigProvider, ClientSessionProvider, ClientLifecycleAction.primaryAction, ClientLifecycleAction.secondaryAction)
   @JvmStatic
   lateinit var addOnRegistry: AddOnRegistry
   @JvmStatic
   lateinit var pttButtons: PttButtonManager

   /**
    * When there is no client, null is passed to getOrCreateSettings.
    */
   @JvmStatic
   val currentAccount: ClientSession?
      @JvmName("currentAccountValue") get() = AccountRegistry.getOrCreateSettings(client?.getAccount())

   /**
    * This getter and the next two delegate to AppState on every read, so App holds no copy of
    * their values.
    */
   @JvmStatic
   val appContext: Context
      @JvmName("appContextValue") get() = AppState.getAppContext()

   @JvmStatic
   val coreRuntime: LogSink
      get() = AppState.getLogSink()

   @JvmStatic
   val coreSettings: LogWriter
      @JvmName("coreSettingsValue") get() = AppState.getActiveLogger()

   @JvmStatic
   val callEnvironment: CallEnvironment
      get() = statsLazy.value

   @JvmStatic
   val activityTracker: ActivityTracker
      @JvmName("activityTrackerValue") get() = lazyHelper.value

   /**
    * App itself, for callers that reach the members through an instance.
    */
   @JvmField
   val instance: App = this

   /**
    * The app config, read as a field by some screens; AppGlobals.setConfig sets it with config.
    */
   @JvmField
   var theme: ConfigStore? = null

   // Getter calls for Kotlin callers, beside the properties above
   @JvmStatic fun getLocationManager(): LocationProvider = locationManager
   @JvmStatic fun getUiRunner(): TaskExecutor = uiRunner
   @JvmStatic fun getLoginResponse(): LoginResponse? = loginResponse
   @JvmStatic fun getClient(): ClientCore? = client
   @JvmStatic fun getConfig(): ConfigStore = config
   @JvmStatic fun getSettings(): ActionSink? = settings
   @JvmStatic fun getContactStore(): SessionContext? = contactStore
   @JvmStatic fun getRoster(): MessageEnvironment? = roster
   @JvmStatic fun getUiManager(): ActivityNavigator = uiManager
   @JvmStatic fun getContactView(): PlatformService? = contactView
   /**
    * These four functions all return networkFactory, so reassigning it changes the result of every
    * one of them.
    */
   @JvmStatic fun getNetworkFactory(): Strings = networkFactory
   @JvmStatic fun getStrings(): Strings = networkFactory
   @JvmStatic fun getLocalizer(): Strings = networkFactory
   @JvmStatic fun getTextManager(): Strings = networkFactory
   @JvmStatic fun getLaunchIntent(): Intent? = launchIntent
   @JvmStatic fun getCurrentAccount(): ClientSession? = currentAccount
   @JvmStatic fun getAppContext(): Context = appContext
   /**
    * Same value as getAppContext.
    */
   @JvmStatic fun getContext(): Context = appContext
   @JvmStatic fun getCoreSettings(): LogWriter = coreSettings
   /**
    * coreSettings and getLogger return the same AppState logger as getCoreSettings.
    */
   @JvmStatic fun coreSettings(): LogWriter = coreSettings
   @JvmStatic fun getLogger(): LogWriter = coreSettings
   @JvmStatic fun getActivityTracker(): ActivityTracker = activityTracker
   /**
    * Returns activityTracker, so calling it also triggers the lazy creation.
    */
   @JvmStatic fun getLazyHelper(): ActivityTracker = activityTracker
   /**
    * Returns buttonManager, which is null until one is assigned.
    */
   @JvmStatic fun getAnalyticsTracker(): ButtonManager? = buttonManager
}
