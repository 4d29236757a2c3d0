/*
 * Bootstraps the process as its Application: the constructor installs shared settings and
 * factories into AppGlobals and AppState, and onCreate wires preferences, the theme, a
 * HandlerTimer and remote configuration with a six-second fallback, then loads native libraries.
 * Initialization is a chain of handler messages: message 10 creates the client through
 * SeldezoClientHelper, onAccountReady starts the plug-ins, and message 11, sent on completion or
 * after four seconds, runs finishInitialization, which registers listeners and broadcast
 * receivers. Core events arrive through onEvent and are forwarded to the static listener list on
 * the handler thread. Status events of type 7 that are not yet allowed are held and merged in
 * pendingEvent, then flushed by message 16. markActive and markInactive keep an activity count
 * that arms or disarms an auto-hide countdown carried by message 12.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.lanrinex.pocid.R
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.BleButtonLoader
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigListener
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.Contact
import com.seldezo.client.core.SettingsStore
import com.seldezo.client.core.WeakEventConsumer
import com.seldezo.client.core.analytics.PushPermissionStatus
import com.seldezo.client.core.packet.ContactTimer
import com.seldezo.client.core.packet.ErrorEvent
import com.seldezo.client.core.packet.StatusFilter
import com.seldezo.core.ActivityNavigatorImpl
import com.seldezo.core.AppState
import com.seldezo.core.DefaultSettingsProvider
import com.seldezo.core.EventListener
import com.seldezo.core.PlatformSettingsProvider
import com.seldezo.core.Session
import com.seldezo.core.SignInMode
import com.seldezo.core.StateListener
import com.seldezo.core.bluetooth.DeviceCallback
import com.seldezo.core.bluetooth.StatusListener
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.signin.SignInContext
import com.seldezo.core.signin.SignInMethod
import com.seldezo.core.signin.SignInSource
import com.seldezo.platform.AnalyticsTracker
import com.seldezo.platform.App
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.AppStorage
import settings.SettingObserver
import com.seldezo.platform.BleEventSink
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.HandlerPosts
import com.seldezo.platform.HandlerTimer
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.LogBuffer
import com.seldezo.platform.NetworkMonitor
import com.seldezo.platform.OverlayPermissions
import com.seldezo.platform.PlatformCrypto
import com.seldezo.platform.PlatformLogSink
import com.seldezo.platform.RemoteConfig
import com.seldezo.platform.TimerManager
import com.seldezo.platform.audio.AgcRegistry
import com.seldezo.platform.buttons.BluetoothSppButton
import com.seldezo.platform.buttons.PttButton
import com.seldezo.platform.buttons.TeloKeys
import com.seldezo.platform.devicekeys.kyocera.KyoceraKeyConfigurator
import com.seldezo.platform.history.PowerEventHandler
import com.seldezo.platform.input.KeyInputHandler
import com.seldezo.platform.input.SimulatedPttButton
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInRegistry
import com.seldezo.platform.plugins2.PlugInScreenFactory
import com.seldezo.plugininvite.InvitePlugIn
import com.seldezo.pttbuttons.ButtonEvent
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.sdk.ConnectionState
import com.seldezo.sdk.TransportType
import com.seldezo.ui.addons.AddOnRegistryImpl
import com.seldezo.ui.rennotia.RennoTiaSession
import com.seldezo.ui.fontscale.FontScale
import com.seldezo.ui.lcd.LcdController
import com.seldezo.ui.lcd.LcdSupport
import com.seldezo.ui.qr.NewsManager
import com.seldezo.ui.notifications.ChannelNotification
import com.seldezo.ui.notifications.ConsumerEventRelay
import com.seldezo.ui.pickers.ProfileIconColors
import com.seldezo.ui.prefs.FontBoostPref
import com.seldezo.ui.prefs.OrientationPref
import com.seldezo.ui.prefs.ThemePref
import com.seldezo.ui.profileupdate.ProfileUpdatePlugIn
import com.seldezo.ui.settingsmodel.NotificationSettingsHelper
import com.seldezo.ui.shareddevicesplugin.SharedDevicesPlugIn
import com.seldezo.universalapkplugin.UniversalApkPlugin
import com.seldezo.pluginaccessibility.AccessibilityPlugIn
import com.seldezo.platform.MdmConfigManager
import com.seldezo.platform.input.ButtonInputRouter
import app.cache.PictureCacheImpl
import app.device.BatteryOptimization
import app.device.Clock
import app.device.TaskExecutor
import app.events.Event
import app.expiry.PacketBuilder
import app.health.manager.CounterAggregator
import app.health.monitor.AppHealthPlugin
import app.zenvovo.ZenvovoPlugin
import app.gallafen.GallaFenPlugin
import app.session.CrashReporter
import app.session.LongValue
import app.session.StringUtils
import contact.Contact as StatusSnapshot
import app.text2.ConfirmCallbacks
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * One instance serves as the UI task executor, BLE and device callback sink, status and event
 * listener and transition listener. Nearly every callback turns into a handler message, so the
 * real work runs on the handler's looper thread. The message codes are 10 for the remote config
 * result, 11 for plug-in start, 12 for auto-hide, 13 for core events, 14 for contact change, 15
 * for a delayed config save and 16 for a held status event.
 */
abstract class SeldezoBaseApplication() : MultiDexApplication(), BleEventSink, TaskExecutor, DeviceCallback, StatusListener, EventListener, ActivityTransitionListener, StateListener {
	/**
	 * These three preferences feed the SettingsStore built in init. Their storage is attached only
	 * in onCreate, where theme and font-boost changes also gain observers.
	 */
	private val darkTheme: ThemePref
	private val contextSettings: FontBoostPref
	private val wideSettings: OrientationPref
	private val appConfig: SettingsStore
	/**
	 * Filled on the first getDisplayMetrics call and never reset in this class, so later display
	 * changes are not reflected.
	 */
	private var displayMetrics: DisplayMetrics? = null
	/**
	 * Null until onCreate creates it. onCreate treats a non-null value as a repeated start, and
	 * every post made before it exists is silently dropped.
	 */
	private var handler: HandlerTimer? = null
	/**
	 * Counts markActive calls minus markInactive calls and never goes below zero. The auto-hide
	 * countdown can only be armed while it is zero.
	 */
	private var activityCount: Int = 0
	/**
	 * Time base for the auto-hide deadline, which is lastActiveTime plus the configured delay. It
	 * is refreshed on the 0→1 and 1→0 transitions of activityCount and by scheduleAutoHide.
	 */
	private var lastActiveTime: Long = 0
	/**
	 * Delay in milliseconds of the message 12 currently queued, or 0 when none is pending. It
	 * tells the code whether removeMessages(12) is needed and whether a reschedule would be
	 * redundant.
	 */
	private var autoHideTime: Long = 0
	/**
	 * Holds the configured auto-hide delay while auto-hide applies, and null otherwise.
	 * scheduleAutoHide reads its value to restart the countdown.
	 */
	private var autoHideTimer: LongValue? = null
	/**
	 * One-shot guard: finishInitialization sets it before doing any work, so a second message 11
	 * or a second call returns at once.
	 */
	private var initialized: Boolean = false
	/**
	 * One-shot flag: markUserInteraction sets it, and consumeUserInteraction returns it once and
	 * clears it.
	 */
	private var userInteracted: Boolean = false
	private var launchTime: Long = 0
	/**
	 * Locale name for which notification channels were last created. It is null until the first
	 * creation, which forces that first call to build them.
	 */
	private var lastLocale: String? = null
	private var foregroundFlag: Boolean = false
	private var lockedOut: Boolean = false
	/**
	 * Account name for which BLE buttons were last loaded, compared case-insensitively in
	 * checkAccountChange.
	 */
	private var lastAccountName: String? = null
	/**
	 * Filled by core event 47. getPendingConnection drops it lazily once it reports itself
	 * expired.
	 */
	private var pendingConnection: ContactTimer? = null
	private val pendingSelector = AccountSwitchPrompter()
	/**
	 * Status event held back until message 16 delivers it. Later status events are merged into it.
	 * It is read and written only under synchronized(this).
	 */
	private var pendingEvent: StatusFilter? = null
	/**
	 * Holds the value returned by scheduleTask for the pending connectivity check, or 0 when none
	 * is pending. It also serves as the lock for that check.
	 */
	private val connectivityTimer = LongValue()
	/**
	 * Start timestamps used only to log how long plug-in start and remote configuration took.
	 */
	private var pluginsStartTime: Long = 0
	private var firebaseStartTime: Long = 0
	/**
	 * One-shot guards for messages 10 and 11. Both the real result and its timeout fallback send
	 * the same message, and only the first one processed counts.
	 */
	private var firebaseConfigDone: Boolean = false
	private var pluginsStarted: Boolean = false
	/**
	 * Set by onLocaleChanged. isReady needs both this and initialized, so readiness depends on a
	 * locale change having happened after or before initialization.
	 */
	private var ready: Boolean = false
	/**
	 * Created in onCreate, so acquireWifiLockIfConnected and releaseWifiLock must not run before
	 * it. Touching a lateinit property early throws.
	 */
	private lateinit var wifiLock: ActiveFlag
	private var overlayState: RecentsUpdateTimer? = null
	/**
	 * Scratch list refilled on every dispatchToListeners call with weak references to the current
	 * listeners.
	 */
	private val weakListeners = ArrayList<WeakReference<ItemActions>>()

	init {
		// Runs at construction, before onCreate and before any component callback. The instance is
		// stored first so the companion helpers can use it from then on.
		instance = this
		AppState.setAppContext(this)
		AppGlobals.setUIRunner(this)
		AppGlobals.setPaused(false)
		// The logger is built after the paused flag has been set to false just above, so it starts
		// unpaused.
		AppState.setActiveLogger(LogBuffer(AppGlobals.getPaused()))
		AppState.setLogSink(PlatformLogSink())
		val addOnRegistry = AddOnRegistryImpl()
		AppGlobals.setAddOnRegistry(addOnRegistry)
		val uiManager = ActivityNavigatorImpl()
		AppGlobals.setUIManager(uiManager)
		val powerManagerFactory = PlatformSettingsProvider()
		AppGlobals.setPowerManagerFactory(powerManagerFactory)
		val storageFactory = DefaultSettingsProvider()
		AppGlobals.setPersistentStorageFactory(storageFactory)
		darkTheme = ThemePref()
		contextSettings = FontBoostPref()
		wideSettings = OrientationPref()
		// AppGlobals and AppState both receive this same SettingsStore, which loadAppConfig later
		// fills.
		appConfig = SettingsStore(darkTheme, contextSettings, wideSettings)
		AppGlobals.setConfig(appConfig)
		AppState.setConfig(appConfig)
		PacketBuilder.setSendPrefix("mobile")
		// Only the read prefix depends on the device check. The send prefix and the ack prefix are
		// fixed strings.
		PacketBuilder.setReadPrefix(if (DeviceInfo.isNokia()) "nokiax" else "android")
		PacketBuilder.setAckPrefix("android")
	}

	/**
	 * Process-wide state shared by every caller. updateScale writes landscape, lastFontScale and
	 * lastScreenLayout, and listeners is the fan-out list for application notifications.
	 */
	companion object {
		const val NO_VALUE = 0
		private var landscape = false
		private var lastFontScale = 0
		private var lastScreenLayout = 0
		private lateinit var instance: SeldezoBaseApplication
		/**
		 * Guarded by synchronized(listeners). Every dispatch iterates a snapshot, so listeners can
		 * add or remove themselves during a callback.
		 */
		private val listeners = arrayListOf<ItemActions>()

		/**
		 * Throws if called before the application object has been constructed, because instance is
		 * lateinit.
		 */
		@JvmStatic
		fun getInstance(): SeldezoBaseApplication {
			return instance
		}

		/**
		 * Converts any load failure, including UnsatisfiedLinkError, into false plus a logged
		 * error. This lets the caller's && chain stop at the first library that fails.
		 */
		private fun loadNativeLibrary(name: String) : Boolean {
			return try {
				System.loadLibrary(name)
				true
			} catch (t: Throwable) {
				AppGlobals.getCoreSettings().logError("(INIT) Failed to load $name module", t)
				false
			}
		}

		/**
		 * Adds the "seldezo." prefix, so "util" loads the library named "seldezo.util", which
		 * System.loadLibrary resolves to libseldezo.util.so.
		 */
		private fun loadSeldezoLibrary(name: String) : Boolean {
			return loadNativeLibrary("seldezo.$name")
		}

		/**
		 * Picks the landscape or the portrait dimension resource from the argument, not from the
		 * stored orientation.
		 */
		@JvmStatic
		fun getOverscrollBottom(landscape: Boolean): Int {
			return ListViews.getDimensionPixelSize(if (landscape) R.dimen.list_overscroll_bottom_landscape else R.dimen.list_overscroll_bottom_portrait)
		}

		@JvmStatic
		fun getDividerHeight(): Int {
			return ListViews.getDimensionPixelSize(R.dimen.list_divider_height)
		}

		@JvmStatic
		fun getOverscrollTop(landscape: Boolean): Int {
			return ListViews.getDimensionPixelSize(if (landscape) R.dimen.list_overscroll_top_landscape else R.dimen.list_overscroll_top_portrait)
		}

		/**
		 * Ignores null, and also ignores a listener already present by equals, so registering
		 * twice does not lead to double delivery.
		 */
		@JvmStatic
		fun addListener(listener: ItemActions?) {
			if (listener != null) {
				synchronized(listeners) {
					if (!listeners.contains(listener)) {
						listeners.add(listener)
					}
				}
			}
		}

		/**
		 * Returns the orientation last recorded by updateScale, not the live configuration.
		 * isLandscapeNow returns the same field.
		 */
		@JvmStatic
		fun isLandscape() : Boolean {
			return landscape
		}

		// MainActivity receives the application's notifications (onShown, setActive2, ...) as a listener.
		@JvmStatic
		fun registerMainActivity(activity: MainActivity) {
			addListener(activity)
		}

		@JvmStatic
		fun removeListener(listener: ItemActions?) {
			if (listener != null) {
				synchronized(listeners) { listeners.remove(listener) }
			}
		}

		/**
		 * Builds a MAIN/LAUNCHER intent aimed explicitly at MainActivity in this package, with the
		 * fixed flag set. It reads instance, so it needs the application to be constructed.
		 */
		@JvmStatic
		fun createLaunchIntent(): Intent {
			val intent = Intent("android.intent.action.MAIN", null)
			intent.addCategory("android.intent.category.LAUNCHER")
			intent.setClassName(instance.packageName, MainActivity::class.java.name)
			intent.addFlags(805437440)
			return intent
		}

		/**
		 * A null context returns false with no toast. Any throwable from startActivity is logged,
		 * a generic error toast is shown, and false is returned.
		 */
		@JvmStatic
		fun startActivitySafely(context: Context?, intent: Intent): Boolean {
			if (context == null) {
				return false
			} else {
				return try {
					context.startActivity(intent)
					true
				} catch (th: Throwable) {
					AppGlobals.getCoreSettings().logError("Failed to start an activity [" + intent.toString() + "]", th)
					Svc.showToast(AppGlobals.getNetworkFactory().getString("error_unknown"), null)
					false
				}
			}
		}

		/**
		 * The intent goes first to a running MainActivity through deliverIntent. Only when that
		 * returns false is a new start made, and that start goes through this class's
		 * startActivity override, so failures are caught there.
		 */
		@JvmStatic
		fun openChannelConnection(channelName: String) {
			val intent = createLaunchIntent()
			intent.putExtra("com.seldezo.channelConnection", channelName)
			if (!MainActivity.deliverIntent(intent)) {
				instance.startActivity(intent)
			}
		}

		/**
		 * Static bridge to the private onAccountReady, for code that holds the application and the
		 * client.
		 */
		@JvmStatic
		fun dispatchAccountReady(application: SeldezoBaseApplication, client: ClientCore) {
			application.onAccountReady(client)
		}

		@JvmStatic
		fun isLandscapeNow(): Boolean {
			return landscape
		}

		/**
		 * The channel hashes extra is added only when the array is not null. Delivery then works
		 * as in openChannelConnection.
		 */
		@JvmStatic
		fun openContactInvitation(invitation: String, array: Array<String>?) {
			val intent = createLaunchIntent()
			intent.putExtra("com.seldezo.contactInvitation", invitation)
			if (array != null) {
				intent.putExtra("com.seldezo.channelHashes", array)
			}

			if (!MainActivity.deliverIntent(intent)) {
				instance.startActivity(intent)
			}
		}
	}

	/**
	 * Posted through the UI runner by onFontScaleChanged, so the font scale is applied on that
	 * thread.
	 */
	private fun refreshAppState() {
		FontScale.apply(this)
	}

	/**
	 * Acts only when timerValue equals the stored timer value, so a callback from a superseded
	 * timer returns without effect. Clearing the value under the lock lets onConnectivityChanged
	 * schedule the next check.
	 */
	private fun onNetworkTimeout(timerValue: Long) {
		synchronized(connectivityTimer) {
			if (timerValue != connectivityTimer.getValue()) {
				return
			}
			connectivityTimer.setValue(0L)
		}
		TimerManager.getInstance().setStatus("network")
		// The network state is sent from a posted runnable on the handler thread, not from the
		// timer's thread. onNetworkReady then calls setUserName with the same "network" label that
		// was just passed to setStatus.
		postDelayedRunnable(Runnable { onNetworkReady() }, 0L)
	}

	/**
	 * Asks every activity listening for the finish action to close, then tells the UI manager to
	 * hide all.
	 */
	private fun hideApp() {
		AppGlobals.getCoreSettings().logWarning("(INACTIVE) Auto hide app")
		sendBroadcast(Intent(SeldezoActivityBase.getFinishAction()))
		AppGlobals.getUiManager().hideAll()
	}

	/**
	 * Acts only when lockout membership changes. Entering lockout hides the UI, disconnects and
	 * refreshes the client. Leaving it starts the service connector, but only if no Svc instance
	 * exists yet.
	 */
	private fun updateLockedOutState(client: ClientCore, set: Set<*>) {
		val contains = set.contains(SignInMode.lockedOut)
		if (lockedOut != contains) {
			lockedOut = contains
			if (lockedOut) {
				hideApp()
				client.disconnect()
				client.refreshOnUiThread()
			}
			else if (Svc.getInstance() == null) {
				ServiceConnector().start(this, false)
			}
		}
	}

	/**
	 * Callbacks whose tasks reach the application through outer.
	 */
	abstract inner class TaskOwner : ConfirmCallbacks {
		@JvmField
		val outer: SeldezoBaseApplication = this@SeldezoBaseApplication
	}

	/**
	 * Both answers are queued on the handler thread through submit rather than run on the caller's
	 * thread.
	 */
	private fun createNetworkCallback(): ConfirmCallbacks {
		return object : TaskOwner() {
			override fun onConfirm() {
				submit(SeldezoBaseApplicationFirstTask(this))
			}

			override fun onCancel() {
				submit(SeldezoBaseApplicationSecondTask(this))
			}
		}
	}

	/**
	 * arg1 = 1 marks a real plug-in completion. The four-second fallback from startPlugins sends
	 * arg1 = 0, and message 11 handles only whichever arrives first.
	 */
	private fun notifyPluginsStarted() {
		handler!!.sendMessage(handler!!.obtainMessage(11, 1, 0))
	}

	/**
	 * Order matters here: listeners are added before notifyListenersStarted tells them the app is
	 * up, and receivers are registered only after that. If no client exists, the rest is skipped,
	 * and because initialized is already true, this method will not retry it.
	 */
	private fun finishInitialization() {
		if (initialized) {
			return
		}
		initialized = true
		// The plug-ins' and the call queue's isReady read the same state through App.
		App.ready = isReady()
		AppGlobals.setRunning(true)
		AnalyticsTracker.default.enable()
		FontScale.apply(this)
		val client = AppGlobals.getClient() ?: return
		addListener(NewsManager(client))
		addListener(PowerEventHandler)
		addListener(AppGlobals.getServiceRegistry())
		addListener(AppGlobals.getAddOnRegistry())
		// Device-management restrictions apply from the start and again whenever they change.
		MdmConfigManager.instance.register(this, client)
		// Hardware keys reach talking through the router, as they do again after the PTT button setup.
		Analytics.getKeyInputHandler()?.addHandler(ButtonInputRouter.instance)
		NotificationSettingsHelper.updateNotificationSettings(TimerManager.getInstance().getState())
		// force = true only records the current font scale, layout and orientation as the
		// baseline. The picture cache is not resized on this call.
		updateScale(true)
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker != null) {
			// The BLE button manager connects the buttons it finds and reports their events only while enabled.
			analyticsTracker.setEnabled(true)
			analyticsTracker.addStatusListener(this)
		}

		updateAutoHideTimer()
		AppGlobals.getCoreSettings().logWarning("Application initialization completed in ${SystemClock.elapsedRealtime() - launchTime} ms")
		notifyListenersStarted()
		registerHeadsetReceivers()
		if (Build.VERSION.SDK_INT >= 21) {
			initRennoTia()
		}

		initTeloSdk()
		registerPttReceivers()
		registerChannelKnobReceivers()
		registerScreenReceivers()
		ActivityTransitionTimer.getInstance().addListener(this)
	}

	/**
	 * Any throwable while reading or parsing the stored "config" string falls back to an empty
	 * JSONObject, which is logged as empty. Loading always ends in the shared appConfig.
	 */
	private fun loadAppConfig(): ConfigStore {
		val elapsedRealtime = SystemClock.elapsedRealtime()
		val config: JSONObject = try {
			val optionalString = (AppStorage.getInstance() as AppStorage).getOptionalString("config")
			JSONObject(optionalString)
		} catch (th: Throwable) {
			AppGlobals.getCoreSettings().logError("Failed to load the app config data", th)
			JSONObject()
		}

		if (config.length() == 0) {
			AppGlobals.getCoreSettings().logWarning("Config is empty")
		}

		AppGlobals.getCoreSettings().logWarning("Loaded config in ${SystemClock.elapsedRealtime() - elapsedRealtime} ms")
		val listener: ConfigListener = object : ConfigListener {
			override fun onConfigLoaded(configStore: ConfigStore) {
				AppGlobals.getCoreSettings().setLevel((configStore as SettingsStore).getLogLevel().value as Int)
			}

			// Every change sends a message 15 delayed by two seconds. The first one to fire
			// removes the others, so changes at 0 s and 1 s lead to a single save at about 2 s.
			override fun onConfigChanged(configStore: ConfigStore) {
				handler!!.sendMessageDelayed(handler!!.obtainMessage(15, configStore), 2000L)
			}
		}
		appConfig.load(config, listener)
		return appConfig
	}

	abstract fun getBrandName(): String

	/**
	 * Default hooks return null. Subclasses may supply the intent to use for an activity.
	 */
	open fun getMainIntent(activity: Activity): Intent? {
		return null
	}

	open fun getActivityIntent(activity: Activity): Intent? {
		return null
	}

	abstract fun onLocaleUpdated()

	abstract fun handleEvent(event: Event)

	abstract fun isTablet(): Boolean

	protected abstract fun initPlatform()

	/**
	 * Runs on a TimerManager task, not on the caller's thread. Because && short-circuits, the
	 * first library that fails stops the later loads and produces a single error report.
	 * setUserName with the matching label runs either way.
	 */
	private fun loadNativeLibs() {
		val timerManager = TimerManager.getInstance()
		timerManager.setStatus("load native libs")
		timerManager.execute(Session.Action {
			if (!(loadNativeLibrary("c++_shared")
				&& loadSeldezoLibrary("util")
				&& loadSeldezoLibrary("openssl")
				&& loadSeldezoLibrary("amr")
				&& loadSeldezoLibrary("opus")
				&& loadSeldezoLibrary("soundtouch")
				&& loadSeldezoLibrary("rnn")
				&& loadSeldezoLibrary("webrtc"))) {
				val errorReporter = AppGlobals.getErrorReporter()
				errorReporter?.reportError("can't load native libraries")
			}
			TimerManager.getInstance().setUserName("load native libs")
		}, "load native libs")
	}

	private fun initResourceHooks() {
		ProfileIconColors.init(resources)
	}

	/**
	 * Plug-ins are registered in a fixed order, and the invite plug-in is added only when its
	 * remote flag is on. The stats plug-in is unwrapped with !!, so a null plug-in throws here.
	 */
	private fun startPlugins(client: ClientCore) {
		AppGlobals.getCoreSettings().logWarning("Starting plugins")
		val host = PlugInRegistry.getHost()
		val sharedDevicesPlugIn = SharedDevicesPlugIn()
		val manager = host as PlugInManager
		manager.addPlugIn(sharedDevicesPlugIn)
		manager.addPlugIn(ZenvovoPlugin())
		manager.addPlugIn(AppGlobals.getStatsLazy().value.getPlugin()!!)
		val remoteConfig = RemoteConfig.default
		val variantEnabled = remoteConfig.isNewConversationsVariant1Enabled()
		val enabled = remoteConfig.isNewConversationsEnabled()
		val screenFactory = PlugInScreenFactory(variantEnabled)
		val gallaFenPlugIn = GallaFenPlugin(screenFactory, ProfileImageLoader(), ListViews.getDimensionPixelSize(R.dimen.profile_picture_size), enabled, variantEnabled)
		manager.addPlugIn(gallaFenPlugIn)
		manager.addPlugIn(client.getContacts())
		manager.addPlugIn(AppHealthPlugin())
		if (RemoteConfig.default.isInviteCoworkersEnabled()) {
			manager.addPlugIn(InvitePlugIn())
		}
		manager.addPlugIn(UniversalApkPlugin())
		manager.addPlugIn(AccessibilityPlugIn())
		manager.addPlugIn(ProfileUpdatePlugIn())

		val stateSubject = (PlugInRegistry.getManager() as PlugInManager).getStateSubject()
		// lockedOut is seeded from the current state before subscribing. An emission with the same
		// membership then changes nothing, because updateLockedOutState acts only on a difference.
		lockedOut = (stateSubject.value as Set<*>).contains(SignInMode.lockedOut)
		stateSubject.subscribe { set -> updateLockedOutState(client, set) }

		pluginsStartTime = SystemClock.elapsedRealtime()
		// Completion runs AppInitFunction. The message 11 sent below with arg1 = 0 is the
		// four-second fallback, in case completion never arrives.
		manager.startAll { AppInitFunction(this).invoke() }
		CounterAggregator.register(manager.getEnvironment().notificationManager)
		handler!!.sendMessageDelayed(handler!!.obtainMessage(11, 0, 0), 4000L)
	}

	/**
	 * The key configurator runs on every API level, but the broadcast receivers are registered
	 * only on API 26 and above. The receiver priority comes from a resource.
	 */
	@SuppressLint("InlinedApi")
	private fun registerPttReceivers() {
		KyoceraKeyConfigurator().configureKeys()
		if (Build.VERSION.SDK_INT < 26) {
			return
		}

		val intentFilter = IntentFilter()
		intentFilter.addAction("com.seldezo.ptt.down")
		intentFilter.addAction("com.seldezo.ptt.up")
		intentFilter.addAction("com.seldezo.ptt.toggle")
		intentFilter.addAction("com.seldezo.intent.buttonExtra1.down")
		intentFilter.addAction("com.seldezo.intent.buttonExtra1.up")
		intentFilter.addAction("com.seldezo.intent.buttonExtra2.down")
		intentFilter.addAction("com.seldezo.intent.buttonExtra2.up")
		intentFilter.addAction("com.seldezo.intent.buttonExtra3.down")
		intentFilter.addAction("com.seldezo.intent.buttonExtra3.up")
		intentFilter.addAction("com.seldezo.intent.buttonExtra4.down")
		intentFilter.addAction("com.seldezo.intent.buttonExtra4.up")
		intentFilter.addAction("com.seldezo.intent.buttonSOS.down")
		intentFilter.addAction("com.seldezo.intent.buttonSOS.up")
		intentFilter.addAction("com.sonim.intent.action.PTT_KEY_DOWN")
		intentFilter.addAction("com.sonim.intent.action.PTT_KEY_UP")
		intentFilter.addAction("com.sonim.intent.action.SOS_KEY_DOWN")
		intentFilter.addAction("com.sonim.intent.action.SOS_KEY_UP")
		intentFilter.addAction("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE")
		intentFilter.addAction("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY")
		intentFilter.addAction("com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT")
		intentFilter.addAction("com.kyocera.intent.action.SOS_BUTTON")
		intentFilter.addAction("com.ruggear.intent.action.PTT.CHANNEL.next")
		intentFilter.addAction("com.ruggear.intent.action.PTT.CHANNEL.prev")
		intentFilter.addAction("com.ruggear.intent.action.SOS")
		intentFilter.addAction("com.runbo.ptt.key.down")
		intentFilter.addAction("com.runbo.ptt.key.up")
		intentFilter.addAction("com.kodiak.intent.action.PTT_BUTTON")
		intentFilter.addAction("com.kyocera.intent.action.PTT_BUTTON")
		intentFilter.addAction("com.dfl.a9.camdown")
		intentFilter.addAction("com.dfl.a9.camup")
		intentFilter.addAction("com.android.extKey.voice.down")
		intentFilter.addAction("com.android.extKey.voice.up")
		intentFilter.addAction("com.android.extKey.one.down")
		intentFilter.addAction("com.android.extKey.one.up")
		intentFilter.addAction("com.android.extKey.two.down")
		intentFilter.addAction("com.android.extKey.two.up")
		intentFilter.addAction("com.android.extKey.three.down")
		intentFilter.addAction("com.android.extKey.three.up")
		intentFilter.addAction("android.intent.action.sos.down")
		intentFilter.addAction("android.intent.action.sos.up")
		intentFilter.addAction("android.intent.action.button1Key")
		intentFilter.addAction("android.intent.action.button2Key")
		intentFilter.addAction("android.intent.action.PTT.down")
		intentFilter.addAction("android.intent.action.PTT.up")
		intentFilter.addAction("android.intent.action.SOS.down")
		intentFilter.addAction("android.intent.action.SOS.up")
		intentFilter.addAction("android.intent.action.P2.down")
		intentFilter.addAction("android.intent.action.P3.down")
		intentFilter.addAction("android.intent.action.FUNC_LONG_PRESS")
		intentFilter.addAction("com.android.action.KEYCODE_FORWARD_NEW")
		intentFilter.addAction("com.android.action.KEYCODE_BACKWARD")
		intentFilter.addAction("com.android.action.KEYCODE_SURE")
		intentFilter.addAction("com.elektrobit.pttbutton.PTTBUTTON_DOWN")
		intentFilter.addAction("com.elektrobit.pttbutton.PTTBUTTON_UP")
		intentFilter.addAction("com.bittium.emergencybutton.EMERGENCY_DOWN")
		intentFilter.addAction("com.bittium.emergencybutton.EMERGENCY_UP")
		intentFilter.addAction("android.intent.action.FUNCTION_KEY_DOWN_PRESSED")
		intentFilter.addAction("android.intent.action.FUNCTION_KEY_RELEASED")
		intentFilter.addAction("android.intent.action.FUNCTION_KEY1_DOWN_PRESSED")
		intentFilter.addAction("android.intent.action.FUNCTION_KEY1_RELEASED")
		intentFilter.addAction("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY")
		intentFilter.addAction("com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY")
		intentFilter.addAction("com.apollo.intent.action.PTT_BUTTON")
		intentFilter.addAction("com.apollo.intent.action.PANIC_BUTTON")
		intentFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")
		intentFilter.priority = resources.getInteger(R.integer.ptt_button_receiver_priority)
		registerReceiver(PttButtonReceiver(), intentFilter)
		// This action has its own filter with the DEFAULT category and its own PttButtonReceiver
		// instance, separate from the large filter above.
		val intentFilter2 = IntentFilter("com.kyocera.android.intent.action.PTT_BUTTON")
		intentFilter2.addCategory("android.intent.category.DEFAULT")
		registerReceiver(PttButtonReceiver(), intentFilter2)
	}

	/**
	 * Registered only on API 26 and above, like the PTT receivers.
	 */
	private fun registerChannelKnobReceivers() {
		if (Build.VERSION.SDK_INT < 26) {
			return
		}
		val intentFilter = IntentFilter()
		intentFilter.addAction("com.seldezo.intent.channelDown")
		intentFilter.addAction("com.seldezo.intent.channelUp")
		intentFilter.addAction("com.seldezo.intent.setChannel")
		intentFilter.addAction("android.intent.action.CHANNELDOWN.down")
		intentFilter.addAction("android.intent.action.CHANNELUP.down")
		intentFilter.addAction("com.dfl.knob")
		intentFilter.addAction("android.intent.action.pttDown.down")
		intentFilter.addAction("android.intent.action.pttUp.down")
		registerReceiver(ChannelKnobReceiver(), intentFilter)
	}

	/**
	 * Screen on and off broadcasts reach only receivers registered at runtime, so this one is
	 * registered here.
	 */
	private fun registerScreenReceivers() {
		val intentFilter = IntentFilter("android.intent.action.SCREEN_ON")
		intentFilter.addAction("android.intent.action.SCREEN_OFF")
		registerReceiver(ScreenReceiver(), intentFilter)
	}

	/**
	 * Needs a client, device support and a manager acquired for this context. A NoSuchMethodError
	 * from the controller constructor is logged and leaves no controller installed.
	 */
	private fun initTeloSdk() {
		val client = AppGlobals.getClient() ?: return
		if (TeloKeys.isSupported() && LcdSupport.acquireManager(this)) {
			val controller: LcdController
			try {
				controller = LcdController(this, this, client)
			} catch (e: NoSuchMethodError) {
				AppGlobals.getCoreSettings().logError("(TELO) Failed to open the SDK connection", e)
				return
			}
			Analytics.setModeContactView(controller)
		}
	}

	/**
	 * A throwable from connectionInfo is treated as not connected. networkId −1 means the device
	 * is not associated with a network, so the lock is taken only when it is.
	 */
	private fun acquireWifiLockIfConnected() {
		if (!wifiLock.isActive()) {
			val wifiManager = getSystemService("wifi") as WifiManager?
			var connectionInfo: WifiInfo? = null
			if (wifiManager != null) {
				try {
					connectionInfo = wifiManager.connectionInfo
				} catch (th: Throwable) {
				}
			}
			if (connectionInfo != null && connectionInfo.networkId != -1) {
				AppGlobals.getCoreSettings().logWarning("Connected to WiFi, acquire lock")
				wifiLock.activate()
			}
			return
		}
		AppGlobals.getCoreSettings().logWarning("We have WiFi lock already")
	}

	private fun releaseWifiLock() {
		if (wifiLock.isActive()) {
			AppGlobals.getCoreSettings().logWarning("Release WiFi lock")
			wifiLock.deactivate()
		}
	}

	/**
	 * Loads BLE buttons only when Bluetooth is on and the account name is non-empty and differs
	 * case-insensitively from the last one. A change from "Team" to "TEAM" does not reload.
	 */
	private fun checkAccountChange() {
		val client = AppGlobals.getClient() ?: return
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker != null && analyticsTracker.isBluetoothOn()) {
			val accountName = client.getCurrentRoster().getCountry()
			if (!ImageUtils.isEmpty(accountName)) {
				if (StringUtils.compareIgnoreCaseNullSafe(accountName, lastAccountName) != 0) {
					lastAccountName = accountName
					val bleButtonLoader = BleButtonLoader(AppGlobals.getCoreSettings())
					bleButtonLoader.loadButtons(accountName, MessageBatchForwarder(analyticsTracker))
				}
			}
		}
	}

	/**
	 * Runs only on API 26 and above. Channels are re-created only when the locale name changes,
	 * and the first call always creates them because lastLocale starts null. A null default name
	 * counts as "".
	 */
	@TargetApi(24)
	private fun updateNotificationChannels() {
		if (Build.VERSION.SDK_INT >= 26) {
			val networkFactory = AppGlobals.getNetworkFactory()
			val currentLocale: String
			val defaultName = networkFactory.defaultName
			currentLocale = defaultName ?: ""
			val previousLocale = lastLocale
			if (previousLocale == null || StringUtils.compareIgnoreCaseNullSafe(previousLocale, currentLocale) != 0) {
				lastLocale = currentLocale
				ChannelNotification.createChannelGroup(this, "general", networkFactory.getString("notification_group_general"))
				ChannelNotification.createChannelGroup(this, "messages", networkFactory.getString("notification_group_messages"))
				ChannelNotification.createChannel(this, "status", networkFactory.getString("notification_type_status"), "general", 2, null, false, 0, false, false)
				val string = networkFactory.getString("alert_call_alert")
				// Sound of the call alert channel is served by the app's own content provider
				val builder = Uri.Builder()
				builder.scheme("content").authority(getInstance().packageName + ".alert").appendPath("Call alert sound")
				ChannelNotification.createChannel(this, "call_alert", string, "messages", 3, builder.build(), true, ContextCompat.getColor(this, R.color.call_alert_user_color), true, false)
			}
		}
	}

	private fun onNetworkReady() {
		sendConnectivityState(false)
		TimerManager.getInstance().setUserName("network")
	}

	/**
	 * The White style is used when the light-theme setting is true. The icon cache is cleared so
	 * icons are drawn again for the new theme.
	 */
	private fun applyTheme() {
		setTheme(if (AppGlobals.getConfig().getLightTheme().value) R.style.White else R.style.Black)
		IconHelper.clearCache()
	}

	private fun cancelAutoHideMessage() {
		handler?.removeMessages(12)
	}

	/**
	 * Font scale is kept as an int per mille, so 1.15 becomes 1150. screenLayout has its low four
	 * size bits cleared. The method returns early when font scale, layout and orientation all
	 * match the stored values and force is false.
	 */
	@SuppressLint("InflateParams")
	private fun updateScale(force: Boolean) {
		val resources = getResources() ?: return
		val configuration = resources.configuration ?: return
		val floatValue = configuration.fontScale * 1000.0f
		var screenLayout: Int = configuration.screenLayout and 0xf.inv()
		val isLandscape = configuration.orientation == 2
		if((!force && floatValue.toInt() == lastFontScale) && screenLayout == lastScreenLayout) {
			if(isLandscape == landscape) {
				return
			}
		}

		lastFontScale = floatValue.toInt()
		lastScreenLayout = screenLayout
		landscape = isLandscape
		if(force) {
			return
		}

		val client = AppGlobals.getClient() ?: return
		// Sets picture cache capacity to (shortSide + s − 1) × 3 / s. For a short side of 1080 px
		// and s = 120 px, that is 1199 × 3 / 120 = 29 entries.
		val s = ListViews.getDimensionPixelSize(R.dimen.contact_profile_icon_size_medium)
		val pictureCache = client.getPictureCache()
		val smallSide = (ImageUtils.getShortScreenSide(instance) + s - 1) * 3
		(pictureCache as PictureCacheImpl).setCapacity(smallSide / s)
	}

	/**
	 * arg1 1 means success and 2 means failure. The timeout posted in onCreate uses 0, and message
	 * 10 acts only on the first of these to arrive.
	 */
	private fun sendFirebaseConfigStatus(firebaseSuccess: Boolean) {
		handler!!.sendMessage(handler!!.obtainMessage(10, if (firebaseSuccess) 1 else 2, 0))
	}

	/**
	 * Nothing is shown when the alert is null, when there is no client, or when the account host
	 * is empty.
	 */
	fun sendUserMessage(alert: String?, urgent: Boolean) {
		if (alert == null) {
			return
		}

		val client = AppGlobals.getClient() ?: return
		val account = client.getAccount()
		val host = account.getHost()
		if (ImageUtils.isEmpty(host)) {
			return
		}

		AppGlobals.getNotifier().showChannelAlert(alert, urgent, host)
	}

	/**
	 * Ignored when there is no client, when PTT buttons are enabled, when the tracker is missing
	 * or unavailable, when the id is unknown, or when no service instance exists.
	 */
	override fun onDeviceEvent(id: String, name: String) {
		if (AppGlobals.getClient() == null) {
			return
		}
		if (AppGlobals.getPttButtons().isEnabled) {
			return
		}
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker == null || !analyticsTracker.isAvailable()) {
			return
		}
		val button = AppGlobals.getPttButtons().getDevice(id) ?: return
		val service = Svc.getInstance() ?: return
		service.broadcastAccessoryState(TransportType.LE, ConnectionState.CONNECTED, button)
	}

	/**
	 * Font scale is applied again and updateScale(false) may resize the picture cache. The client
	 * then gets Event(160).
	 */
	override fun onConfigurationChanged(configuration: Configuration) {
		super.onConfigurationChanged(configuration)
		FontScale.apply(this)
		updateScale(false)
		val client = AppGlobals.getClient()
		client?.postEvent(Event(160))
	}

	/**
	 * A second onCreate is detected by an existing handler, only calls super and logs. Under
	 * instrumented tests it creates just the handler and skips the rest.
	 */
	override fun onCreate() {
		val isTesting: Boolean
		val elapsedRealtime = SystemClock.elapsedRealtime()
		if (handler != null) {
			super.onCreate()
			AppGlobals.getCoreSettings().logDebug("Multiple app instance initialization detected")
			return
		}
		// Tests are detected by whether the named test class can be loaded.
		isTesting = try {
			Class.forName("com.seldezo.platform.CryptoTest")
			true
		} catch (unused: ClassNotFoundException) {
			false
		}
		if (isTesting) {
			super.onCreate()
			TimerManager.getInstance().setDelayReleases(false)
			handler = HandlerTimer(this)
			AppGlobals.getCoreSettings().logDebug("Instrumented testing detected")
			return
		}
		launchTime = SystemClock.elapsedRealtime()
		darkTheme.storage = AppStorage.getInstance()
		darkTheme.addObserver(object : SettingObserver { override fun onChanged() = onThemeChanged() })
		contextSettings.storage = AppStorage.getInstance()
		contextSettings.addObserver(object : SettingObserver { override fun onChanged() = onFontScaleChanged() })
		wideSettings.storage = AppStorage.getInstance()
		// The theme is applied before notification channels and the launch intent, and before
		// super.onCreate runs.
		applyTheme()
		updateNotificationChannels()
		AppGlobals.setLaunchIntent(createLaunchIntent())
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
		// The handler must exist before remote configuration starts, because the six-second
		// fallback message 10 is queued on it right away.
		handler = HandlerTimer(this)
		AnalyticsTracker.default.init(this)
		firebaseStartTime = SystemClock.elapsedRealtime()
		RemoteConfig.default.configure(ApplicationSettingsAdapter(this))
		handler!!.sendMessageDelayed(handler!!.obtainMessage(10, 0, 0), 6000L)
		com.vanniktech.emoji.EmojiManager.install(com.vanniktech.emoji.google.GoogleEmojiProvider())
		super.onCreate()
		AppGlobals.getCoreSettings().logWarning("Android runtime ${Build.VERSION.SDK_INT}")
		AppGlobals.getCoreSettings().logWarning("System battery optimizations are ${if (BatteryOptimization.isUnrestrictedBattery(this)) "off" else "on"}")
		AppGlobals.getCoreSettings().logWarning("Showing of system alert windows is ${if (OverlayPermissions.hasOverlayPermission(this)) "allowed" else "not allowed"}")
		CrashReporter.install()
		if (DeviceInfo.hasTouchscreen()) {
			// On touchscreen devices the private field is forced to false on the shared
			// ViewConfiguration by reflection. Any failure is ignored.
			try {
				val viewConfiguration = ViewConfiguration.get(instance)
				val declaredField = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
				declaredField.setAccessible(true)
				declaredField.setBoolean(viewConfiguration, false)
			} catch (unused2: Throwable) {
			}
		}
		Analytics.setConnection(PlatformCrypto())
		TimerManager.getInstance().connect()
		// The WiFi lock wrapper exists from here on. Connectivity handling that reaches it must
		// not run earlier.
		wifiLock = ActiveFlag()
		NetworkMonitor.getInstance().refreshNetworkState()
		if (Build.VERSION.SDK_INT < 27) {
			val thread = Thread(DebuggerWaitRunnable.INSTANCE)
			thread.start()
		}
		initResourceHooks()
		loadNativeLibs()
		AppGlobals.getCoreSettings().logWarning("(PERF) App onCreate done in ${SystemClock.elapsedRealtime() - elapsedRealtime}")
	}

	/**
	 * The theme is applied through the UI runner, while the overlay refresh runs on the calling
	 * thread.
	 */
	private fun onThemeChanged() {
		AppGlobals.getUIRunner().submit(Runnable { applyTheme() })
		val overlayController = AppGlobals.getOverlayController()
		overlayController?.refresh()
	}

	private fun onFontScaleChanged() {
		AppGlobals.getUIRunner().submit(Runnable { refreshAppState() })
	}

	override fun onTrimMemory(level: Int) {
		super.onTrimMemory(level)
		AgcRegistry.clearAll()
	}

	/**
	 * The listener list is copied under the lock and called outside it, so a listener can add or
	 * remove listeners during setActive2.
	 */
	fun onMuteChanged(muted: Boolean) {
		val client = AppGlobals.getClient() ?: return
		client.setMuted(muted)
		val copy = synchronized(listeners) { ArrayList<ItemActions>(listeners) }
		for (listener in copy) {
			listener.setActive2(muted)
		}
	}

	/**
	 * Only the transition from zero to one records the time and updates the timer. With the count
	 * above zero, updateAutoHideTimer computes a delay of 0 and cancels any pending hide.
	 */
	fun markActive() {
		activityCount++
		if (activityCount == 1) {
			lastActiveTime = SystemClock.elapsedRealtime()
			updateAutoHideTimer()
			AppGlobals.getCoreSettings().logWarning("(INACTIVE) Auto hide disabled")
		}
	}

	/**
	 * Reads and clears: a second call without a new markUserInteraction returns false.
	 */
	fun consumeUserInteraction(): Boolean {
		val interacted = this.userInteracted
		userInteracted = false
		return interacted
	}

	fun markUserInteraction() {
		userInteracted = true
	}

	// Set by the boot auto-start (markUserInteraction); MainActivity shows its auto-run note then.
	fun wasStartedAutomatically(): Boolean {
		return userInteracted
	}

	// A launch from a notification is the user's own start, not the boot auto-start.
	fun onLaunchedFromNotification() {
		userInteracted = false
	}

	fun getClient(): ClientCore {
		return SeldezoClientHelper.getClient()
	}

	// The private-info screen's verify button: the server is asked again whether the account's
	// phone is verified; the screen shows the answer with the next user info.
	fun verifyPhone(phone: String?) {
		getClient().checkPhoneVerification()
	}

	/**
	 * True only on API 19 or lower combined with the isNokia device check. getScreenRotation uses
	 * it.
	 */
	fun isLegacyDevice(): Boolean {
		return Build.VERSION.SDK_INT <= 19 && DeviceInfo.isNokia()
	}

	fun isInForeground(): Boolean {
		return foregroundFlag
	}

	fun enableForeground() {
		foregroundFlag = true
	}

	/**
	 * Queues Event(109) with 1 or 0 as message 13. It is dropped when no handler exists yet.
	 */
	fun sendNavigationState(enabled: Boolean) {
		if (handler != null) {
			handler!!.sendMessage(handler!!.obtainMessage(13, 109, 0, Event(109, if (enabled) 1 else 0)))
		}
	}

	/**
	 * The first branch covers a landscape configuration at rotation 0 or 2, and portrait at
	 * rotation 1 or 3. The other branch swaps the results for rotations 1 and 3 on legacy devices.
	 * An unexpected rotation returns −1.
	 */
	@SuppressLint("InlinedApi")
	fun getScreenRotation(): Int {
		val orientation = getResources().getConfiguration().orientation
		val windowManager = getSystemService("window") as WindowManager?
		val display = if (windowManager == null) null else windowManager.getDefaultDisplay()
		val rotation = if (display != null) display.orientation else 0
		if ((orientation == 2 && (rotation == 0 || rotation == 2)) || (orientation == 1 && (rotation == 1 || rotation == 3))) {
			if (rotation == 0) {
				return 0
			}
			if (rotation == 1) {
				return 9
			}
			if (rotation == 2) {
				return 8
			}
			if (rotation == 3) {
				return 1
			}
		} else {
			if (rotation == 0) {
				return 1
			}
			if (rotation == 1) {
				return if (isLegacyDevice()) 8 else 0
			}
			if (rotation == 2) {
				return 9
			}
			if (rotation == 3) {
				return if (isLegacyDevice()) 0 else 8
			}
		}

		return -1
	}

	/**
	 * If no window manager or display is available, the cached metrics stay default-constructed
	 * and are still returned.
	 */
	fun getDisplayMetrics(): DisplayMetrics {
		if (displayMetrics == null) {
			displayMetrics = DisplayMetrics()
			val windowManager = getSystemService("window") as WindowManager?
			val defaultDisplay = if (windowManager == null) null else windowManager.getDefaultDisplay()
			if (defaultDisplay != null) {
				defaultDisplay.getMetrics(displayMetrics)
			}
		}
		return displayMetrics!!
	}

	/**
	 * Expiry is checked lazily on each read, and an expired entry is cleared, so callers get
	 * either a live connection or null.
	 */
	fun getPendingConnection(): ContactTimer? {
		var connection = pendingConnection
		if (connection != null && connection.isExpired()) {
			pendingConnection = null
			connection = null
		}
		return connection
	}

	/**
	 * Marks the app ready and updates App.ready, then resets listeners and date formats. Channels
	 * are re-created only if the locale name changed. The broadcast and widgets are refreshed, and
	 * the subclass hook runs last.
	 */
	fun onLocaleChanged() {
		ready = true
		App.ready = isReady()
		forEachListener { it.reset() }
		Clock.resetFormats()
		updateNotificationChannels()
		val intent = Intent(getInstance().packageName + ".LocaleChanged")
		sendBroadcast(intent)
		WidgetManager.getInstance(this).refreshAll(this)
		onLocaleUpdated()
	}

	// The list of languages is read (before the client exists); refresh is the initialization's (notifyListenersStarted).
	fun notifyListenersReady() {
		forEachListener { it.close2() }
	}

	/**
	 * Falls back to a plain ColorDrawable when the shape has no paint. Otherwise the fill starts
	 * after a left inset: with margin 16, button 48 and icon 40, the inset is 64 with withButton
	 * alone and 40 + 64 + 16 = 120 with withIcon as well.
	 */
	fun createDividerDrawable(small: Boolean, withIcon: Boolean, withButton: Boolean): Drawable {
		val shapeDrawable = ShapeDrawable()
		val paint = shapeDrawable.getPaint()
		if (paint == null) {
			return ColorDrawable(ContextCompat.getColor(this, if (darkTheme.value) R.color.list_divider_light else R.color.list_divider_dark))
		} else {
			shapeDrawable.setShape(RectShape())
			paint.setStyle(Paint.Style.FILL)
			paint.setAntiAlias(true)
			paint.setColor(ContextCompat.getColor(this, if (darkTheme.value) R.color.list_divider_light else R.color.list_divider_dark))
			val margin = ListViews.getDimensionPixelSize(if (small) R.dimen.contact_profile_icon_horizontal_margin_small else R.dimen.contact_profile_icon_horizontal_margin_large)
			var dimensionPixelSize = margin
			if (withButton) {
				dimensionPixelSize += ListViews.getDimensionPixelSize(R.dimen.actionbar_button_width)
			}
			var dimensionPixelSize2 = dimensionPixelSize
			if (withIcon) {
				dimensionPixelSize2 = ListViews.getDimensionPixelSize(if (small) R.dimen.contact_profile_icon_size_small else R.dimen.contact_profile_icon_size_medium) + dimensionPixelSize + margin
			}

			val layerDrawable = LayerDrawable(arrayOf<Drawable>(shapeDrawable))
			layerDrawable.setLayerInset(0, dimensionPixelSize2, 0, 0, 0)
			return layerDrawable
		}
	}

	/**
	 * Does nothing while a check is pending. immediate sends the state now with changed = true.
	 * Otherwise a two-second task is scheduled, and its value is stored so that onNetworkTimeout
	 * can tell it from a superseded one.
	 */
	fun onConnectivityChanged(immediate: Boolean) {
		synchronized(connectivityTimer) {
			if (connectivityTimer.getValue() <= 0) {
				if (immediate) {
					sendConnectivityState(true)
				} else {
					val value = TimerManager.getInstance().scheduleTask(2000L, 0L, AppTimeoutListener(this), "connectivity change")
					connectivityTimer.setValue(value)
				}
			}
		}
	}

	/**
	 * Runnables are silently dropped while the handler is null. A delay of zero or less posts at
	 * once, and a positive delay posts after that many milliseconds.
	 */
	fun postDelayedRunnable(runnable: Runnable, delay: Long) {
		if (handler != null) {
			if (delay > 0) {
				handler!!.postDelayed(runnable, delay)
			} else {
				handler!!.post(runnable)
			}
		}
	}

	@JvmOverloads
	fun runOnUiThread(runnable: Runnable, delay: Long = 0L) {
		postDelayedRunnable(runnable, delay)
	}

	fun runDelayed(runnable: Runnable, delay: Long) {
		postDelayedRunnable(runnable, delay)
	}

	/**
	 * Created on first use, with false passed to the constructor.
	 */
	fun getOverlayState(): RecentsUpdateTimer {
		if (overlayState == null) {
			overlayState = RecentsUpdateTimer(false)
		}
		return overlayState!!
	}

	/**
	 * The network state is refreshed before it is read. On WiFi the lock is taken only if the
	 * device is associated; on other networks it is released. changed is true only on the
	 * immediate path.
	 */
	private fun sendConnectivityState(changed: Boolean) {
		val client = AppGlobals.getClient() ?: return
		val networkMonitor = NetworkMonitor.getInstance()
		networkMonitor.refreshNetworkState()
		val connected = NetworkMonitor.getInstance().isConnected()
		if (networkMonitor.isWifi()) {
			acquireWifiLockIfConnected()
		} else {
			releaseWifiLock()
		}
		client.onNetworkChanged(connected, networkMonitor.getNetworkType(), networkMonitor.getEndpoint(), changed)
	}

	fun getLaunchTime(): Long {
		return launchTime
	}

	/**
	 * Unless a VOX message is in progress, ClientStopRunnable is posted after 500 ms.
	 */
	override fun onStart() {
		if (isVoxActive()) {
			return
		}
		postDelayedRunnable(ClientStopRunnable.INSTANCE, 500L)
	}

	/**
	 * Uses the same guards as onDeviceEvent. It also ends an outgoing message routed through that
	 * button before broadcasting the disconnect.
	 */
	override fun onDeviceError(id: String, name: String) {
		if (AppGlobals.getClient() == null) {
			return
		}
		if (AppGlobals.getPttButtons().isEnabled) {
			return
		}
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker == null || !analyticsTracker.isAvailable()) {
			return
		}
		val button = AppGlobals.getPttButtons().getDevice(id) ?: return
		handleDeviceDisconnect(button)
		val service = Svc.getInstance() ?: return
		service.broadcastAccessoryState(TransportType.LE, ConnectionState.DISCONNECTED, button)
	}

	override fun onDeviceStatus(id: String, name: String) {
	}

	/**
	 * State 0 broadcasts DISCONNECTED, 2 broadcasts CONNECTED and 3 broadcasts ERROR. States 0 and
	 * 3 first end an outgoing message on that button. Other states broadcast nothing.
	 */
	override fun onDataReceived(id: String, name: String, state: Int) {
		val transport = TransportType.SPP
		if (AppGlobals.getClient() == null) {
			return
		}
		val button = AppGlobals.getPttButtons().getDeviceConfig(id) ?: return
		if (state == 0 || state == 3) {
			handleDeviceDisconnect(button)
		}
		val service = Svc.getInstance() ?: return
		if (state == 0) {
			service.broadcastAccessoryState(transport, ConnectionState.DISCONNECTED, button)
		} else if (state == 2) {
			service.broadcastAccessoryState(transport, ConnectionState.CONNECTED, button)
		} else if (state == 3) {
			service.broadcastAccessoryState(transport, ConnectionState.ERROR, button)
		}
	}

	/**
	 * Skipped when PTT buttons are enabled. The outgoing message is ended only when its route id
	 * equals the button's id.
	 */
	private fun handleDeviceDisconnect(button: Contact) {
		if (AppGlobals.getPttButtons().isEnabled) {
			return
		}
		val client = AppGlobals.getClient() ?: return
		val message = client.getMessageState().getOutgoingMessage()
		if (message != null && button.id == message.getRoute()?.id) {
			AppGlobals.getCoreSettings().logWarning("Message end (device disconnected)")
			client.endOutgoingMessage()
		}
	}

	override fun onActive() {
		Analytics.getAnalytics().addSuppliers(PushPermissionStatus(this))
	}

	/**
	 * A null runnable is ignored. Anything else is posted to the handler thread without delay.
	 */
	override fun submit(runnable: Runnable?) {
		if (runnable == null) {
			return
		}
		postDelayedRunnable(runnable, 0L)
	}

	/**
	 * Returns 0 until onCreate has created the handler.
	 */
	fun getHandlerThreadId(): Long {
		if (handler != null) {
			return handler!!.getLooper().getThread().getId()
		}
		return 0L
	}

	override fun submitDelayed(runnable: Runnable, delay: Int) {
		postDelayedRunnable(runnable, delay.toLong())
	}

	fun runSafely(runnable: Runnable?) {
		runnable?.run()
	}

	/**
	 * Restarts the countdown from now, using the delay stored in autoHideTimer. It does nothing
	 * while auto-hide is not armed or before the handler exists.
	 */
	fun scheduleAutoHide() {
		lastActiveTime = SystemClock.elapsedRealtime()
		val timer = autoHideTimer
		val currentHandler = handler
		if (timer == null || currentHandler == null) {
			return
		}
		if (autoHideTime > 0) {
			currentHandler.removeMessages(12)
		}
		autoHideTime = timer.getValue()
		currentHandler.sendMessageDelayed(currentHandler.obtainMessage(12), autoHideTime)
	}

	/**
	 * In ADDING mode the event continues even when the button is unknown or the audio router is
	 * missing. Otherwise an unknown button, a missing router or a busy router drops it.
	 */
	override fun onConnectionChanged(id: String, address: String?, pressed: Boolean, value: Int) {
		val audioRouter = Analytics.getAudioRouter()
		val inputHandler = Analytics.getKeyInputHandler()
		if (inputHandler == null) {
			return
		}
		if (AppGlobals.getClient() == null) {
			return
		}
		val client = AppGlobals.getClient()!!
		var button: BluetoothSppButton?
		button = AppGlobals.getPttButtons().getDeviceConfig(id)
		if (inputHandler.mode == KeyInputHandler.Mode.ADDING) {
		} else if (button == null || audioRouter == null) {
			return
		} else {
			if (audioRouter.isBusy2()) {
				return
			}
		}
		// On a known PTT button, values 3 and 4 open the previous or next contact on press and
		// then return. Their releases are ignored.
		if (button is PttButton) {
			if (value == 3) {
				if (pressed) {
					val contact = ContactNavigation.previousContact(client.getWorkQueue().contact)
					if (contact != null) {
						client.openContact(contact, null, null)
						val actionSink = client.getContactSelectionListener()
						actionSink?.onContactSelected(contact)
					}
				}
				return
			} else if (value == 4) {
				if (pressed) {
					val contact = ContactNavigation.nextContact(client.getWorkQueue().contact)
					if (contact != null) {
						client.openContact(contact, null, null)
						val actionSink = client.getContactSelectionListener()
						actionSink?.onContactSelected(contact)
					}
				}
				return
			}
		}
		val sppButton: BluetoothSppButton
		// An unknown button counts only on a press with an address. An address starting with
		// "APTT" also needs its setting. An address equal to an existing group name, with null
		// names taken as "", is dropped. Otherwise a new hold-to-talk button is created for this
		// event.
		if (button == null) {
			if (!pressed || address == null) {
				return
			}
			val settings = AppGlobals.getConfig()
			if (address.startsWith("APTT") && !settings.getAInaPttSpp().value) {
				return
			}
			val list = AppGlobals.getPttButtons().groups
			if (list != null) {
				var index = 0
				while (index < list.size) {
					var buttonAddress = list[index].getName()
					if (buttonAddress == null) {
						buttonAddress = ""
					}
					if (buttonAddress == address) {
						return
					}
					index++
				}
			}
			AppGlobals.getCoreSettings().logWarning("New spp button")
			sppButton = BluetoothSppButton.create(id, address, Contact.Mode.HOLD_TO_TALK, true)
		} else {
			sppButton = button
		}
		// The key code comes from the button's mapping for the value. The press or release is then
		// sent to the input handler as a simulated PTT button event.
		val keyCode = sppButton.keyCodeForValue(value)
		if (pressed) {
			AppGlobals.getCoreSettings().logWarning("Button pressed (bt spp)")
			inputHandler.dispatchButtonEvent(SimulatedPttButton(sppButton, ButtonEvent.State.PRESSED, keyCode), null)
		} else {
			AppGlobals.getCoreSettings().logWarning("Button released (bt spp)")
			inputHandler.dispatchButtonEvent(SimulatedPttButton(sppButton, ButtonEvent.State.RELEASED, keyCode), null)
		}
	}

	/**
	 * Headset vendor events are accepted only with the company-id category shown. A second filter,
	 * with the category taken from the device info, feeds PttButtonReceiver.
	 */
	@SuppressLint("InlinedApi")
	private fun registerHeadsetReceivers() {
		val filter = IntentFilter("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
		filter.addCategory("android.bluetooth.headset.intent.category.companyid.85")
		registerReceiver(HeadsetButtonReceiver(), filter)
		val filter2 = IntentFilter("kr.co.enus.android.button.DEVICE")
		filter2.addCategory(DeviceInfo.getPackageName2())
		registerReceiver(PttButtonReceiver(), filter2)
	}

	/**
	 * Needs a client and a key input handler. A throwable from the session constructor is logged
	 * and aborts. The session is registered before start is called.
	 */
	@TargetApi(19)
	private fun initRennoTia() {
		if (AppGlobals.getClient() == null) {
			return
		}
		val inputHandler = Analytics.getKeyInputHandler() ?: return
		val session: RennoTiaSession
		try {
			session = RennoTiaSession(this, inputHandler, AppGlobals.getPttButtons(), this, AppGlobals.getNetworkFactory())
		} catch (th: Throwable) {
			AppGlobals.getCoreSettings().logError("(RENNOTIA) Failed to open the SDK connection", th)
			return
		}
		Analytics.setClientService(session)
		session.start()
	}

	/**
	 * True only when the outgoing message uses the VOX source and the client has VOX enabled.
	 */
	private fun isVoxActive() : Boolean {
		val client = AppGlobals.getClient() ?: return false
		val message = client.getMessageState().getOutgoingMessage()
		return message != null && message.getMode() == ButtonSourceType.Vox && client.isVoxEnabled()
	}

	/**
	 * A type 7 status event that is not yet allowed is held. The first one schedules message 16
	 * after 1000 ms if online or 250 ms otherwise, and later ones merge into it. An allowed one
	 * arriving while one is held merges and flushes at once.
	 */
	override fun onEvent(event: Event) {
		val currentHandler = handler
		if (currentHandler == null) {
			AppGlobals.getCoreSettings().logDebug("Logic error: there's no handler to send an event to")
			return
		}
		if(event.getType2() == 7) {
			val statusEvent = event as StatusFilter
			if (!statusEvent.isAllowed()) {
				synchronized(this) {
					if(pendingEvent == null) {
						pendingEvent = statusEvent
						val delay = if(statusEvent.isOnline()) 1000L else 250L
						currentHandler.sendMessageDelayed(currentHandler.obtainMessage(16), delay)
					}
					else {
						pendingEvent!!.merge(statusEvent)
					}
					return
				}
			}

			synchronized(this) {
				if(pendingEvent != null) {
					pendingEvent!!.merge(statusEvent)
					currentHandler.sendMessage(currentHandler.obtainMessage(16))
					return
				}
			}
		}
		// Every other event, and any status event with nothing held, travels as message 13 with
		// its type and code.
		currentHandler.sendMessage(currentHandler.obtainMessage(13, event.getType2(), event.getCode(), event))
	}

	fun scheduleNetworkTimeout(timerValue: Long) {
		onNetworkTimeout(timerValue)
	}

	/**
	 * Only signals a change. Message 14 carries no states, and listeners are just told to update.
	 */
	override fun onContactChanged(oldState: StatusSnapshot?, newState: StatusSnapshot?) {
		if (handler != null) {
			handler!!.sendMessage(handler!!.obtainMessage(14, 0, 0, null))
		}
	}

	override fun handleMessage(message: Message) {
		val what = message.what
		if (what == 10) {
			// The six-second timeout and the real result both send message 10. Only the first one
			// creates the client, and later ones return here.
			if (firebaseConfigDone) {
				return
			}
			val arg1 = message.arg1
			if (arg1 == 0) {
				AppGlobals.getCoreSettings().logDebug("Firebase config timed out after 6 seconds")
			} else if (arg1 == 1) {
				AppGlobals.getCoreSettings().logWarning("Firebase config succeeded in ${SystemClock.elapsedRealtime() - firebaseStartTime} ms")
			} else {
				AppGlobals.getCoreSettings().logDebug("Firebase config failed in ${SystemClock.elapsedRealtime() - firebaseStartTime} ms")
			}
			firebaseConfigDone = true
			SeldezoClientHelper.create({ loadAppConfig() }, { createNetworkCallback() }, { client -> ApplicationEventHandler(this).invoke(client) })
			return
		} else if (what == 11) {
			// The completion and the four-second fallback both send message 11. Only the first one
			// runs finishInitialization.
			if (pluginsStarted) {
				return
			}
			if (message.arg1 == 0) {
				AppGlobals.getCoreSettings().logDebug("Plugins start timed out after 4 seconds")
			} else {
				AppGlobals.getCoreSettings().logWarning("Plugins start succeeded in ${SystemClock.elapsedRealtime() - pluginsStartTime} ms")
			}
			pluginsStarted = true
			finishInitialization()
			return
		} else if (what == 12) {
			// Hides only if a countdown is still armed and the account is enabled for calls with
			// an active session. autoHideTime is cleared first, so the hide happens once.
			val client = AppGlobals.getClient() ?: return
			if (autoHideTime <= 0 || !client.getAccount().isEnabledForCalls() || !client.isSessionActive()) {
				return
			}
			autoHideTime = 0L
			hideApp()
			return
		} else if (what == 13) {
			val ev = message.obj as Event

			// After this switch every event, including the ones handled here, still goes to the
			// listeners and to handleEvent.
			when (ev.getType2()) {
				0 ->  ServiceConnector().start(this, true)
				2 -> cancelAutoHideMessage()
				22 -> {
					cancelAutoHideMessage()
					AgcRegistry.clearAll()
				}
				23 -> cancelAutoHideMessage()
				47 -> pendingConnection = ev as ContactTimer
				100 -> checkAccountChange()
				// When the account is not enabled for calls, the named account is switched to at
				// once. Otherwise the user is prompted through AccountSwitchPrompter.
				131 -> {
					val client = AppGlobals.getClient()
					if (client != null && !client.getAccount().isEnabledForCalls()) {
						val name = (ev as ErrorEvent).getMessage()
						val account = client.getAccounts().get(name)
						if (account != null) {
							client.switchAccount(account, SignInContext(SignInMethod.ACCOUNT_SWITCH, SignInSource.OTHER))
						}
					}
					else {
						promptAccountSwitch(ev as ErrorEvent)
					}
				}
			}

			dispatchToListeners(ev)
			handleEvent(ev)
		} else if (what == 14) {
			for (listener in synchronized(listeners) { ArrayList<ItemActions>(listeners) }) {
				listener.onShown()
			}
			// The widgets with no bound contact show the selection, also when it clears.
			WidgetManager.getInstance(this).refreshUnbound(this)
		} else if (what == 15) {
			// Removes any other queued save requests, so a burst of config changes leads to one
			// save, run off this thread.
			handler!!.removeMessages(15)
			TimerManager.getInstance().execute(ConfigSaver.INSTANCE, "save config")
		} else if (what == 16) {
			// The held event is taken and cleared under the lock, then dispatched outside it. A
			// flush with nothing held does nothing.
			val status = synchronized(this) {
				val current = pendingEvent
				pendingEvent = null
				current
			}
			if (status != null) {
				dispatchToListeners(status)
			}
		}
	}

	/**
	 * Iterates a snapshot taken under the lock, so callbacks can change the listener list safely.
	 */
	private fun forEachListener(iteratee: (ItemActions) -> Unit) {
		val copy = synchronized(listeners) { ArrayList<ItemActions>(listeners) }
		for (listener in copy) {
			iteratee(listener)
		}
	}

	/**
	 * Listeners are snapshotted as weak references under the lock. A listener collected before its
	 * turn is skipped.
	 */
	private fun dispatchToListeners(event: Event) {
		synchronized(listeners) {
			weakListeners.clear()
			for (listener in listeners) {
				weakListeners.add(WeakReference(listener))
			}
		}
		for (reference in weakListeners) {
			val listener = reference.get()
			listener?.setData(event)
		}
	}

	/**
	 * Both overloads route through startActivityChecked, so activity starts made through the
	 * application catch and report their failures.
	 */
	override fun startActivity(intent: Intent) {
		startActivityChecked(intent, null)
	}

	override fun startActivity(intent: Intent, bundle: Bundle?) {
		startActivityChecked(intent, bundle)
	}

	/**
	 * ignoreNextTransition is called only after a successful start. A failure logs the intent and
	 * shows a generic error toast instead of throwing.
	 */
	fun startActivityChecked(intent: Intent?, bundle: Bundle?) {
		try {
			super.startActivity(intent, bundle)
			ActivityTransitionTimer.getInstance().ignoreNextTransition()
		} catch (th: Throwable) {
			AppGlobals.getCoreSettings().logError("(APP) Failed to start an activity [" + intent.toString() + "]", th)
			Svc.showToast(AppGlobals.getNetworkFactory().getString("error_unknown"), null)
		}
	}

	/**
	 * An unregistered receiver makes the framework throw IllegalArgumentException. Here that
	 * exception leads to a second attempt on the client service, if one exists, and is logged.
	 */
	override fun unregisterReceiver(receiver: BroadcastReceiver) {
		try {
			super.unregisterReceiver(receiver)
		} catch (e: IllegalArgumentException) {
			val clientService = Analytics.getClientService()
			clientService?.unregisterReceiver(receiver)
			AppGlobals.getCoreSettings().logError("(RECEIVER) Error unregistering receiver (most likely it was already unregistered)", e)
		}
	}

	/**
	 * Acts only with a client and an available tracker. State 12 clears the tracker's cache, 13
	 * disconnects all, and other states do nothing.
	 */
	override fun onSignalChanged(previousState: Int, state: Int) {
		if (AppGlobals.getClient() == null) {
			return
		}
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker == null || !analyticsTracker.isAvailable()) {
			return
		}
		when (state) {
			12 -> analyticsTracker.clearCache()
			13 -> analyticsTracker.disconnectAll()
		}
	}

	fun isInitialized(): Boolean {
		return initialized
	}

	fun isReady(): Boolean {
		return initialized && ready
	}

	fun requestFirebaseConfig(firebaseSuccess: Boolean) {
		sendFirebaseConfigStatus(firebaseSuccess)
	}

	/**
	 * Order matters: the power manager and listeners are set up and initPlatform runs before the
	 * plug-ins start, and startPlugins later leads to message 11.
	 */
	private fun onAccountReady(client: ClientCore) {
		AppGlobals.getPowerManagerFactory().attach(instance)
		val analyticsTracker = AppGlobals.getAnalyticsTracker()
		if (analyticsTracker != null) {
			analyticsTracker.addStatusListener(instance)
		}
		addListener(WeakEventConsumer(AppGlobals.getConfig(), AppGlobals.getNetworkFactory()))
		addListener(ConsumerEventRelay(AppGlobals.getConfig(), AppGlobals.getNotifier()))
		initPlatform()
		startPlugins(client)
	}

	fun onPluginsStartedResult() {
		notifyPluginsStarted()
	}

	override fun onInactive() {
		val client = AppGlobals.getClient() ?: return
		client.selectDefaultContact(true)
	}

	/**
	 * Armed only with no active activities, an account enabled for calls and an active session.
	 * The delay is the setting in seconds × 1000. With lastActiveTime 10 000, a delay of 60 000
	 * and now 40 000, message 12 fires in 30 000 ms. A deadline already past hides at once.
	 */
	fun updateAutoHideTimer() {
		val client = AppGlobals.getClient()
		if (client == null) {
			return
		}
		var timerValue: Long
		timerValue = if (activityCount == 0 && client.getAccount().isEnabledForCalls() && client.isSessionActive()) {
			(AppGlobals.getConfig().getHideOnInactivity().value as Int) * 1000L
		} else {
			0L
		}
		if (timerValue > 0) {
			val lastTimer: LongValue? = autoHideTimer
			if (lastTimer != null) {
				lastTimer.setValue(timerValue)
			} else {
				autoHideTimer = LongValue(timerValue)
			}
			// A countdown already queued with the same delay is left alone rather than restarted.
			if (autoHideTime >= 1 && timerValue == autoHideTime) {
			} else {
				AppGlobals.getCoreSettings().logWarning("(INACTIVE) Auto hide timer is set to $timerValue ms")
				if (handler != null) {
					if (autoHideTime > 0) {
						handler!!.removeMessages(12)
					}
					val elapsedRealtime = SystemClock.elapsedRealtime()
					if (lastActiveTime + timerValue > elapsedRealtime) {
						autoHideTime = timerValue
						handler!!.sendMessageDelayed(handler!!.obtainMessage(12), (lastActiveTime + timerValue) - elapsedRealtime)
					} else {
						autoHideTime = 0L
						hideApp()
					}
				}
			}
		} else {
			autoHideTimer = null
		}
		// When disarmed, any pending countdown is cancelled and autoHideTime is reset.
		if (autoHideTimer == null && autoHideTime > 0) {
			autoHideTime = 0L
			if (handler != null) {
				handler!!.removeMessages(12)
				return
			}
		}
	}

	/**
	 * VOX is stopped unless a VOX message is in progress. Without a client nothing happens.
	 */
	override fun onStop() {
		val client = AppGlobals.getClient() ?: return
		if (isVoxActive()) {
			return
		}
		client.stopVox()
	}

	/**
	 * The count stops at zero. Only the transition from one to zero records the time and may arm
	 * the countdown.
	 */
	fun markInactive() {
		if (activityCount > 0) {
			activityCount--
			if (activityCount == 0) {
				lastActiveTime = SystemClock.elapsedRealtime()
				updateAutoHideTimer()
				AppGlobals.getCoreSettings().logWarning("(INACTIVE) Auto hide enabled")
			}
		}
	}

	/**
	 * Nothing happens when there is no client or the account named in the event is unknown.
	 */
	private fun promptAccountSwitch(errorEvent: ErrorEvent) {
		val client = AppGlobals.getClient() ?: return
		val account = client.getAccounts().get(errorEvent.getMessage()) ?: return
		pendingSelector.showSwitchAccountPrompt(account)
	}

	/**
	 * The lifecycle is told first, and each listener in a snapshot then gets refresh.
	 */
	private fun notifyListenersStarted() {
		AppLifecycle.getInstance().onInitialized()
		val copy = synchronized(listeners) { ArrayList<ItemActions>(listeners) }
		// Each listener hears that the app is initialized; the main screen finishes its creation then.
		for (listener in copy) {
			listener.refresh()
		}
	}

	/**
	 * Posts through HandlerPosts with this context, not through this class's handler.
	 */
	override fun postToUi(runnable: Runnable) {
		HandlerPosts.post(this, runnable)
	}
}
