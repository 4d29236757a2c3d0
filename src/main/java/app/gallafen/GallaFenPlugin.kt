package app.gallafen

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import android.content.Intent
import contact.Contact
import app.contacts.avatar.ContactImageProvider
import app.events.StateEvent
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.MessageAdapter
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart
import settings.SettingsCatalog
import com.seldezo.client.core.ConfigProvider
import com.seldezo.core.ChainedPolicy
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInBadgeSource
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInEventSource
import com.seldezo.plugins.PlugInStateSource
import com.seldezo.plugins.PlugInTransmissionListener

/**
 * Tracks new conversations. It works only when newConversationsEnabled is set or the device is a
 * tablet, and otherwise stops itself on event 1.
 */
class GallaFenPlugin(
    private val trackerFactory: TrackerFactory,
    private val profileImageHelper: ContactImageProvider,
    private val imageSize: Int,
    private val newConversationsEnabled: Boolean,
    private val overrideVibration: Boolean
) : PlugIn, PlugInBadgeSource, PlugInEventSource, PlugInStateSource, PlugInTransmissionListener {

    private var tracker: ConvoTracker? = null

    /**
     * Badge count and start events share this relay, so one emission drives both.
     */
    val countRelay: Subject<Int> = BehaviorSubject.create()
    override fun getStartEvents(): Observable<out Any> = this.countRelay

    /** The tracker stops only with the plug-in, so there are no stop events of its own. */
    override fun getStopEvents(): Observable<out Any> = Observable.never()
    override fun getUpdates(): Observable<out Any> = this.changesRelay

    val changesRelay: Subject<Int> = PublishSubject.create()

    lateinit var environment: PlugInEnvironment

    override fun observeBadgeCount(): Observable<Int> = this.countRelay
    override fun observeState(): Observable<*> = this.changesRelay

    override fun isActive(): Boolean {
            val c = tracker
            // False before the first tracker is built and after stop(), because both leave tracker
            // null.
            return c != null && c.unreadCount > 0
        }

    val isEnabled: Boolean
        get() = this.newConversationsEnabled || this.environment.isTablet

    override fun createIntent(): Intent? {
        // The result of super is discarded, so this always returns null.
        super.createIntent()
        return null
    }

    private fun applyNotifConfig(config: SettingsCatalog, isTablet: Boolean) {
        // Alerts are switched on only for non-tablets. Mode 5 is forced when overrideVibration is set
        // or on a tablet.
        (config as ConfigProvider).getEnableNewConversationNotifications().value = !isTablet
        if (this.overrideVibration || this.environment.isTablet) {
            (config as ConfigProvider).getNewConversationVibration().value = 5
        }
    }

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        val events = environment.links

        // A tracker is built at most once per start/stop cycle, and not for a StateEvent whose
        // isEnabled is true.
        events.subscribe(1) { event ->
            if (!this.isEnabled) {
                this.stop()
            } else {
                if ((event as? StateEvent)?.isEnabled != true && this.tracker == null) {
                    this.applyNotifConfig(environment.config, environment.isTablet)

                    val newTracker = this.trackerFactory.create(environment, this.profileImageHelper)
                    this.profileImageHelper.prepare(newTracker, this.imageSize)

                    // The new policy is chained in front of the current one. stop() installs a
                    // fresh MessageAdapter rather than restoring this previous policy.
                    environment.sessions.contacts = ChainedPolicy(ConvoNotifPolicy(environment.config, newTracker)).merge(environment.sessions.contacts)
                    this.tracker = newTracker

                    // Счётчики трекера пробрасываются в реле плагина
                    newTracker.countStream.subscribe(this.countRelay)
                    newTracker.countChanges.subscribe(this.changesRelay)

                    environment.network.addListener(newTracker)
                    environment.permissions?.addListener(newTracker)
                }
            }
        }

        events.subscribe(71) { event ->
            val contact = event.payload as? Contact
            val id = contact?.id
            if (id != null) {
                tracker?.setContact(id)
            }
        }

        events.subscribe(170) { event ->
            val contactId = event.payload as? String
            // A missing or non-string payload is passed as "".
            tracker?.setContactById(contactId ?: "")
        }

        events.subscribe(142) {
            stop()
        }

        UnattendedPlugin.attach(this, environment)
        onComplete()
    }

    /**
     * environment is lateinit, so calling this before start() throws. Every tracker step tolerates
     * null, so repeated calls from events 1 and 142 only reset the policy again.
     */
    override fun stop() {
        tracker?.end()
        tracker?.let { oldTracker ->
            environment.network.removeListener(oldTracker)
            environment.permissions?.removeListener(oldTracker)
        }
        tracker = null
        profileImageHelper.release()
        environment.sessions.contacts = MessageAdapter(environment.config)
    }

    override fun onMessageReceived(message: OutgoingMessage) {
        tracker?.setContact(message.contact.id.orEmpty())
    }

    override fun onMessageSent(message: ContactMessage) {}

    override fun onSessionEnd(end: VoiceInEnd) {}

    override fun onStreamEnd(end: VoiceOutEnd) {
        tracker?.setContact(end.contact.id.orEmpty())
    }

    override fun onStreamStart(start: VoiceOutStart) {}

    override fun onTextMessage(message: Message) {
        // ContactMessage is skipped here because ConvoNotifPolicy.getAlertMode already passes it
        // to acceptMessage.
        if (message is ContactMessage) return
        tracker?.acceptMessage(message)
    }
}
