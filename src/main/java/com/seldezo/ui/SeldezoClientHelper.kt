/*
 * Builds the client on a background coroutine. It loads the config, wires button, platform,
 * network, analytics, notification and restriction services into the Environment, Analytics and
 * App registries, then runs the initial account step and waits for it. Most services are made from
 * the same config and the one ClientCore, so their construction order follows what each needs.
 * Environment.client is assigned only after the initial account step; onComplete then runs on the
 * main thread, and only after it returns is the client published through the subject that
 * getClient and getClientSubject read.
 */
package com.seldezo.ui

import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.NetworkConfig
import com.seldezo.core.EventDispatcher
import com.seldezo.client.core.incoming.MessageEnvironment
import com.seldezo.client.core.incoming.AppEnvironmentImpl
import com.seldezo.client.core.incoming.ImageDownloader
import app.history.MessageStore
import com.seldezo.client.core.userinteractions.ClientUserInteractionsHost
import com.seldezo.client.core.userinteractions.UserInteractionsController
import com.seldezo.client.core.incoming.RestrictionsController
import com.seldezo.client.core.session.ClientSessionContext
import com.seldezo.client.core.analytics.PushPermissionStatus
import com.seldezo.platform.AnalyticsPolicy
import com.seldezo.platform.AnalyticsTracker
import com.seldezo.platform.AppInfo
import com.seldezo.platform.BluetoothButtonManager
import com.seldezo.platform.BluetoothSppButtonManager
import com.seldezo.platform.AmplitudeAnalyticsTracker
import com.seldezo.client.core.analytics.AnalyticsListener
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.Environment
import com.seldezo.platform.PlatformHelper
import com.seldezo.platform.PlatformHelper21
import com.seldezo.platform.PlatformHelper23
import com.seldezo.platform.PlatformStoragePaths
import com.seldezo.platform.FcmTokenManager
import com.seldezo.platform.SystemServices
import com.seldezo.platform.Utils
import com.seldezo.platform.analytics.EventSink
import com.seldezo.platform.audio.CodecFactory
import com.seldezo.platform.input.KeyInputHandler
import com.seldezo.platform.input.PressBackstack
import com.seldezo.platform.location.LocationProviderFactoryImpl
import com.seldezo.platform.location.ObserverRegistry
import com.seldezo.platform.restriction.RestrictionWrapper
import com.seldezo.platform.tls.TlsProviderInstaller
import com.seldezo.ui.messages.MessageRestrictionReceiver
import com.seldezo.ui.notifications.NotificationCenter
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.health.manager.CounterAggregator
import app.health.manager.CounterSource
import io.reactivex.rxjava3.core.Observable
import app.roster.ContactList
import app.text2.ConfirmCallbacks
import com.seldezo.platform.App
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object SeldezoClientHelper {
    /**
     * Keeps the latest client and replays it to each new subscriber, so observers that subscribe
     * after creation still receive it; it stays empty until create has finished.
     */
    private val clientSubject: BehaviorSubject<ClientCore> = BehaviorSubject.create()

    @JvmStatic
    fun getClient(): ClientCore = clientSubject.value!!

    @JvmStatic
    fun getClientSubject(): Subject<ClientCore> {
        return clientSubject
    }

    @JvmStatic
    fun create(
        loadConfig: () -> ConfigStore,
        createLanguageEvents: () -> ConfirmCallbacks,
        onComplete: (ClientCore) -> Unit
    ) {
        // Construction runs on the Default dispatcher in GlobalScope, so create returns at once
        // and nothing cancels the work; loadConfig and createLanguageEvents are invoked on that
        // background thread.
        GlobalScope.launch(Dispatchers.Default) {
            val creationTime = SystemClock.elapsedRealtime()

            var timeToCreation: Long
            var endTime: Long
            var message = "Creating client instance (thread ${Thread.currentThread().id})"
            Environment.logger.logWarning(message)

            var config: ConfigStore = loadConfig()

            // One handler instance is shared by Environment.pttButtons, the Bluetooth manager and
            // the KeyInputHandler. Its applyChange posts to Environment.client, which stays null
            // until near the end of this block, so button changes before then are dropped.
            var buttonHandler = ClientButtonHandler(config)
            Environment.pttButtons = buttonHandler
            Environment.setSettings(AlertPlayer(config, NotificationToaster(), null))
            // The BLE button scanner works for the button handler; SPP buttons are reached through sppClient.
            App.buttonManager = BluetoothButtonManager.create(buttonHandler)
            App.sppClient = BluetoothSppButtonManager()

            var selectedSDK: PlatformHelper
            // Picks the newest helper the device supports: API 23 and up gets PlatformHelper23, 21
            // or 22 gets PlatformHelper21, and anything older gets the base PlatformHelper; for
            // example, SDK 22 yields PlatformHelper21. The chosen helper serves both as audio
            // router and as key input helper.
            if (Build.VERSION.SDK_INT >= 23) {
                selectedSDK = PlatformHelper23(config)
            } else if (Build.VERSION.SDK_INT >= 21) {
                selectedSDK = PlatformHelper21(config)
            } else {
                selectedSDK = PlatformHelper(config)
            }
            Analytics.setAudioStreams(CodecFactory(config))
            // Push messages and their token go through the Firebase session.
            Analytics.setSession(FcmTokenManager(config, SeldezoBaseApplication.getInstance()))
            Analytics.setAudioRouter(selectedSDK)
            Analytics.setKeyInputHandler(KeyInputHandler(buttonHandler, selectedSDK, PressBackstack, config, SystemServices.get()))
            var clientListener = ClientListener(config, EventDispatcher(), SeldezoBaseApplication.getInstance())
            // ClientCore is built here, but Environment.client is not set until after the initial
            // account step, so NotificationActionsProvider and ClientButtonHandler still see no
            // client during the rest of the setup.
            var client: ClientCore = ClientCore(config, clientListener)
            // The install's RSA key pair: signs its requests and opens the keys sent encrypted to it.
            Analytics.getConnection().getSession().let { ClientCore.setKeys(it, it) }

            var sessionManager = ClientSessionContext(client)
            Environment.contactStore = sessionManager

            var tlsProviderInstaller = TlsProviderInstaller()
            // The same TlsProviderInstaller instance is also handed to AppEnvironmentImpl for the
            // image downloader below.
            App.soundPlayer = tlsProviderInstaller

            var messageEnvironment = RestrictionsController(client, sessionManager, Environment.logger)
            // This RestrictionsController becomes Environment.roster, which
            // NotificationActionsProvider.canTalkTo asks for restrictions; the
            // UserInteractionsController wrapper added further down is registered on this same
            // object.
            Environment.roster = messageEnvironment
            Environment.messageManager = client.getTalkState()
            // Images of incoming messages are fetched over the connection handler.
            App.imageLoader = ImageDownloader(messageEnvironment, AppEnvironmentImpl(client, tlsProviderInstaller))

            Environment.mainScreen = AdhocContactProviderImpl(client)

            // Config values are in seconds
            NetworkConfig.setConnectTimeout(config.connectTimeoutSeconds.value * 1000)
            NetworkConfig.setReadTimeout(config.readTimeoutSeconds.value * 1000)
            // The send timeout comes from the ping interval setting. Each value is multiplied by
            // 1000, so 30 seconds becomes 30000 ms.
            NetworkConfig.setSendTimeout(config.pingIntervalSeconds.value * 1000)
            NetworkConfig.setPingTimeout(config.pingTimeoutSeconds.value * 1000)

            // The enabled flag is read once here and passed to EventSink along with both trackers;
            // the push permission supplier is added only after the sink is installed, since
            // addSuppliers is called on the sink that Analytics now returns.
            var analyticsEnabled = AnalyticsPolicy.isEnabled()
            var trackers = listOf<AnalyticsListener>(AnalyticsTracker.getInstance(), AmplitudeAnalyticsTracker(SeldezoBaseApplication.getInstance()))
            Analytics.setAnalytics(EventSink(trackers, config, analyticsEnabled))
            Analytics.getAnalytics().addSuppliers(PushPermissionStatus(Environment.appContext))

            var languageEvents: ConfirmCallbacks = createLanguageEvents()
            // The callbacks from createLanguageEvents are used only by this LocaleManager.
            App.networkFactory = LocaleManager(languageEvents)

            var notificationCenter = NotificationCenter("call_alert")
            Environment.notifier = notificationCenter
            // Three counter sources are registered with CounterAggregator: the notification
            // center, the client's notifications manager and the contact list adapter below.
            CounterAggregator.register(notificationCenter)
            CounterAggregator.register(client.notificationsManager)
            // The contact list counts toward the total with its unread messages; a reset clears
            // every contact's badges.
            val contactList = client.contactList
            CounterAggregator.register(object : CounterSource {
                override val count: Int get() = contactList.getUnreadTotal()
                override fun reset() = contactList.snapshot().forEach { it.resetBadges() }
                override fun countChanges(): Observable<Int> =
                    contactList.getUnreadChanges().getCountData().map { contactList.getUnreadTotal() }
            })

            var applicationContext = Environment.appContext
            var messageRestrictions = UserInteractionsController(ClientUserInteractionsHost(client))
            messageEnvironment.addRestriction(RestrictionWrapper(messageRestrictions))

            // The receiver for the two user-interaction actions is registered only on API 26 and
            // up; on older devices no receiver is registered here.
            if (Build.VERSION.SDK_INT >= 26) {
                var broadcastReceiver: MessageRestrictionReceiver = MessageRestrictionReceiver()
                var intentFilter: IntentFilter = IntentFilter()
                intentFilter.addAction("com.seldezo.intent.userInteractions.disable")
                intentFilter.addAction("com.seldezo.intent.userInteractions.enable")
                applicationContext.registerReceiver(broadcastReceiver, intentFilter)
            }

            var customization = client.defaultCustomization
            var appName: String? = customization.getSessionKey()
            // Storage paths are keyed by the customization's session key, falling back to the
            // app's package name when that key is null or empty.
            var packageName: String = if (Utils.isNullOrEmpty(appName)) Environment.appContext.packageName else appName.orEmpty()

            Analytics.setStoragePaths(PlatformStoragePaths(packageName, Environment.appContext))

            // init runs before runWhenReady queues the initial account task.
            client.init(SeldezoBaseApplication.getInstance())

            // Set the initial account on the client's own thread and wait for it
            var task = FutureTask<Any?>(Runnable { ClientCore.setInitialAccount(client) }, null)
            client.runWhenReady(task)

            try {
                // Blocks this background coroutine until the task has run. A failure or
                // interruption is only logged, and creation goes on to publish the client anyway.
                task.get()
            } catch (exception: ExecutionException) {
                Environment.logger.logError(
                    "Failed to set initial account " + Utils.stackTraceToString(exception),
                    exception
                )
            } catch (exception: InterruptedException) {
                Environment.logger.logError(
                    "Failed to set initial account " + Utils.stackTraceToString(exception),
                    exception
                )
            }

            // From here, Environment readers see the client. The logged duration covers everything
            // since the coroutine started, including the wait for the initial account; for
            // example, a start at 1000 ms and a reading of 1450 ms log 450 ms.
            Environment.client = client
            timeToCreation = SystemClock.elapsedRealtime()
            endTime = timeToCreation - creationTime
            message = "Created client instance (thread ${Thread.currentThread().id}) in ${endTime} ms"
            Environment.logger.logWarning(message)

            // The location registry is set after Environment.client but before onComplete runs.
            Environment.locationManager = ObserverRegistry(LocationProviderFactoryImpl())

            // Run the callback on the main thread and publish the client only after it has finished
            launch(Dispatchers.Main.immediate) {
                onComplete(client)
            }.join()

            // Because join suspended until onComplete returned, subscribers to the subject and
            // callers of getClient see the client only after the callback, while
            // Environment.client was already set before it.
            clientSubject.onNext(client)
        }
    }
}
