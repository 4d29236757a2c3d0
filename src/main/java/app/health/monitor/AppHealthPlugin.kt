/*
 * Builds an app health monitor from the host environment. It rebuilds the monitor on start and on
 * each callback registered through links.subscribe(142). Transmission callbacks are forwarded into
 * subjects held by the plugin itself, so every rebuilt monitor's checks observe the same streams.
 * Monitoring runs only on tablets with a signed-in account; otherwise any running monitor is
 * stopped and no new one is created.
 */
package app.health.monitor

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.annotation.MainThread
import androidx.core.app.NotificationManagerCompat
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart
import app.callback.AccountSwitchLimiter
import app.callback.AudioVolumeLimiter
import app.callback.ConnectionBudget
import app.callback.ContextPermissionState
import app.callback.HardwareAccessibilityState
import app.callback.HeadsetButtonMonitorState
import app.callback.HeadsetConnectionState
import app.callback.IncomingVoiceLimiter
import app.callback.MessageEndLimiter
import app.callback.OutgoingMessageLimiter
import app.callback.PermissionStateProvider
import app.callback.QosLimiter
import app.callback.SignInTimeoutState
import com.seldezo.client.core.ConfigProvider
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInTransmissionListener
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Locale

class AppHealthPlugin : PlugIn, PlugInTransmissionListener {

    /**
     * Set in start3 before startMonitoring first runs; reading it earlier throws.
     */
    private lateinit var environment: PlugInEnvironment

    /**
     * Shared across monitor rebuilds. Each subject emits only to observers that are subscribed
     * when the callback arrives.
     */
    private val messageOutEnds = PublishSubject.create<VoiceOutEnd>()

    private val messageOutStarts = PublishSubject.create<VoiceOutStart>()

    private val messageInStarts = PublishSubject.create<ContactMessage>()

    private val messageInEnds = PublishSubject.create<VoiceInEnd>()

    /**
     * Null until a monitor starts, and null again after stop or when startMonitoring returns
     * early.
     */
    private var monitor: AppHealthMonitor? = null

    /**
     * Stores the environment first, since startMonitoring reads it on the immediate call and on
     * every later link event.
     */
    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        environment.run {
            links.subscribe(142) { startMonitoring() }
            startMonitoring()
        }
        // Called after the first startMonitoring attempt, whether or not a monitor was created.
        onComplete()
    }

    /**
     * Does nothing when there is no monitor. The field is cleared, so a later stop is also a
     * no-op.
     */
    override fun stop() {
        monitor?.stop()
        monitor = null
    }

    /**
     * Text messages and received messages are ignored; the other callbacks feed the subjects
     * above.
     */
    override fun onTextMessage(message: Message) = Unit
    override fun onStreamStart(start: VoiceOutStart) = messageOutStarts.onNext(start)
    override fun onStreamEnd(end: VoiceOutEnd) = messageOutEnds.onNext(end)
    override fun onSessionEnd(end: VoiceInEnd) = messageInEnds.onNext(end)
    override fun onMessageSent(message: ContactMessage) = messageInStarts.onNext(message)
    override fun onMessageReceived(message: OutgoingMessage) = Unit

    override fun createIntent(): Intent? = null

    @MainThread
    private fun startMonitoring() {
        environment.run {
            if (!isTablet) {
                // Stops any earlier monitor before the early return, so a non-tablet never keeps
                // one running.
                this@AppHealthPlugin.stop()
                return
            }
            // Stopping first ensures a rebuild never leaves two monitors reporting at once.
            this@AppHealthPlugin.stop()
            val account = accountService.getCurrentAccount()
            if (account == null) {
                logger.logDebug("(APP HEALTH) Unable to start app health monitoring for null " +
                    "account on ${strings.country} network.")
                return
            }
            // Each of these streams is passed to more than one check, so those checks observe the
            // same events.
            val accountStates = links.observe(1)
            val headsetEvents = links.observe(118)
            val qualityChanges = links.observe(112).map(QualityMapper)
            // This order becomes the order of aspects in each report, since the monitor maps the
            // checks in list order.
            val checks = listOf<HealthCheck>(
                AccountSwitchLimiter(
                    signInCompletions = accountStates,
                    signOutStarts = links.observe(21, 23),
                    accounts = accountService,
                    false
                ),
                ContextPermissionState(context),
                HardwareAccessibilityState(),
                PermissionStateProvider(history, NotificationManagerCompat.from(this.context), config.getAutoLocation(), (config as ConfigProvider).getAllowImageMessage()),
                HeadsetButtonMonitorState(
                    buttons = buttonRepository,
                    buttonChanges = headsetEvents
                ),
                OutgoingMessageLimiter(
                    outgoingMessages = messageOutStarts,
                    powerManager = scheduler,
                ),
                HeadsetConnectionState(
                    buttons = buttonRepository,
                    headsetConnection = HeadsetConnectionMonitor(),
                    buttonChanges = headsetEvents,
                    audio = settings.getTransport(),
                    powerManager = scheduler
                ),
                ConnectionBudget(
                    qualityOfServiceEvents = qualityChanges,
                    signInCompletes = accountStates,
                    powerManager = scheduler
                ),
                SignInTimeoutState(
                    qualityOfServiceEvents = qualityChanges,
                    signIns = accountStates,
                    powerManager = scheduler
                ),
                AudioVolumeLimiter(
                    audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                    messagePlayback = messageInStarts,
                    powerManager = scheduler
                ),
                QosLimiter(
                    qosChanges = qualityChanges,
                ),
                IncomingVoiceLimiter(
                    incomingVoiceEnds = messageInEnds,
                    powerManager = scheduler,
                ),
                MessageEndLimiter(
                    messageEnds = messageOutEnds,
                    powerManager = scheduler
                ),
            )
            // Example of the network label: networkUrl "Net" with topic "Dom", when not the owner,
            // gives "net@dom". With a null or empty topic, or as the owner, it is just "net". A
            // null networkUrl, or an empty one outside the first case, gives "[free]". start runs
            // on the new monitor before it is assigned to the field.
            this@AppHealthPlugin.monitor = AppHealthMonitor(
                analytics = this.httpClient,
                account = account,
                network = strings.topic.orEmpty().lowercase(Locale.ROOT).let { domain ->
                    val lower = account.networkUrl?.lowercase(Locale.ROOT)
                    if (lower != null && domain.isNotEmpty() && !strings.isOwner()) "$lower@$domain"
                    else if (lower.isNullOrEmpty()) "[free]"
                    else lower
                },
                crypto = this.clock,
                powerManager = this.scheduler,
                checks = checks,
            ).also(AppHealthMonitor::start)
        }
    }
}
