/*
 * Adapts ClientCore and the app-wide globals to the dispatch plug-in's CallEnvironment interface.
 * Construction subscribes EventHandler instances to bus event codes, puts a DispatchItemHandler
 * ahead of the current message source, and calls removeRestriction on the roster with two filters.
 * Most getters hand back the client's or AppGlobals' objects. The dispatcher, account service,
 * call listener, notifier and plug-in are each made once per instance, the last two lazily, and
 * the handlers route bus events to the plug-in's refresh, release and update calls.
 */
package com.seldezo.client.core.dispatch

import app.events.EventBus
import app.roster.ContactList
import app.contacts.avatar.ContactImageProvider
import app.dispatch.CallDispatchPlugin
import app.dispatch.CallListener
import app.dispatch.CallNotificationFilter
import app.dispatch.DispatchItemHandler
import app.dispatch.DispatchCallActions
import app.dispatch.DispatchChannel
import app.device.TaskExecutor
import app.text2.Strings
import chat.messages.MessageSession
import chat.routing.RoutingPolicy
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import contact.AdhocContact
import contact.ContactActions
import contact.ContactStore
import f.i.k.analytics.CallAnalytics
import settings.SettingsCatalog
import app.dispatch.MessageFilter
import f.i.k.notify.ChannelNotifier
import f.i.k.notify.ChannelObserver
import app.events.Event
import chat.messages.Message
import com.seldezo.client.core.MessageManager
import chat.messages.MessageFactory as ChatMessageFactory
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ClientState
import com.seldezo.client.core.packet.AudioRequest
import com.seldezo.client.core.packet.StatusFilter
import com.seldezo.client.core.incoming.MessageFactory
import com.seldezo.core.AccountService
import com.seldezo.core.AccountServiceImpl
import com.seldezo.core.ChainedPolicy
import com.seldezo.core.Logger
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.TimerManager
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import com.seldezo.ui.ProfileImageLoader
import com.seldezo.ui.Svc
import com.seldezo.ui.navigation.MainActivityNavigator
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.json.JSONObject

class CallEnvironment(private val client: ClientCore, private val pttBus: EventBus) : app.dispatch.CallEnvironment {
    init {
        // Each subscription pairs one or more event codes with an EventHandler index; codes 22 and
        // 23 share index 1, and the index selects the branch in EventHandler.invoke.
        arrayOf(
            pttBus.subscribeWithCode(1, EventHandler(0, this)),
            pttBus.subscribeWithCodes(setOf(22, 23), EventHandler(1, this)),
            pttBus.subscribeWithCode(21, EventHandler(2, this)),
            pttBus.subscribeWithCode(158, EventHandler(3, this)),
            pttBus.subscribeWithCode(7, EventHandler(4, this))
        ).let {
            CompositeDisposable(*it)
        }

        // The current resolver is merged into the DispatchItemHandler chain, so it is kept
        // rather than replaced.
        client.messageState.let { messageManager ->
            messageManager.messageSource =
                ChainedPolicy(DispatchItemHandler())
                    .merge(messageManager.messageSource)
        }

        // getRoster() can return null, in which case this removeRestriction call is skipped; the
        // roster is fetched again for each call.
        AppGlobals.getRoster()?.let { roster ->
            roster.removeRestriction(
                MessageFilter({ client.contactList }, { client.getOwnUsername() } )
            )
        }

        AppGlobals.getRoster()?.let { roster ->
            roster.removeRestriction(
                CallNotificationFilter(this)
            )
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this and the fields
     * below are set only after the init block above has finished.
     */
    private val dispatcher: DispatchCallActions = ChannelDispatcher(client, this)
    private val accountService = AccountServiceImpl()
    /**
     * The ChannelNotifier, and the plug-in environment's notification manager it is given, are
     * fetched on first use, not at construction.
     */
    private val notifier: ChannelObserver by lazy {
        ChannelNotifier(this, PlugInEnvironmentHolder.getEnvironment().notificationManager)
    }
    private val dispatchHelper by lazy { CallDispatchPlugin(this) }
    /**
     * The history is passed as a function, so the listener reads client.messageDatabase at each
     * call rather than keeping the value from now.
     */
    private val callListener: CallListener = CallEventListener(this) { client.messageDatabase }

    override fun getAudioStore(): EventBus = pttBus

    override fun getExecutor(): TaskExecutor = AppGlobals.getTaskRunner()

    override fun getSettings(): SettingsCatalog = AppGlobals.getConfig()

    override fun getBackgroundExecutor(): TaskExecutor = TimerManager.get().backgroundRunner

    override fun getStrings(): Strings = AppGlobals.getStrings()

    override fun getActionSink(): ActionSink? = client.actionSink

    /**
     * Same result as getActionSink.
     */
    fun getAlerter(): ActionSink? = getActionSink()

    override fun getContactStore(): ContactStore = client.contactList

    fun getContactList(): ContactList = client.contactList

    override fun getUsername() = client.getOwnUsername()

    override fun getMessageSession(): MessageSession = client.messageState

    override fun getLogWriter(): LogWriter = AppGlobals.getLogger()

    /**
     * Same result as getLogWriter.
     */
    fun getLogger(): LogWriter = getLogWriter()

    /** ClientCore is the contact-actions side of the client (as the plug-in environment's images). */
    override fun getContactActions(): ContactActions? = client as? ContactActions

    override fun getCallListener(): CallListener = callListener

    override fun getAccountService(): AccountService = accountService

    override fun onError(error: String?) {
        Svc.showError(error, null)
    }

    /**
     * A null channel does nothing. Otherwise the notifier is told first, then the status is sent
     * with true; the cast requires the channel to be an app.roster.Contact and throws
     * ClassCastException otherwise.
     */
    override fun onChannel(channel: DispatchChannel?) {
        if (channel == null) return
        notifier.onChannelChanged(channel)
        client.sendChannelStatus(true, channel as app.roster.Contact)
    }

    override fun isReady(): Boolean = AppGlobals.isReady()

    override fun getActivityTracker() = AppGlobals.getActivityTracker()

    /**
     * A new MainActivityNavigator is built on every call.
     */
    override fun getRoutingPolicy(): RoutingPolicy = MainActivityNavigator(Logger.getContext())

    /**
     * A null channel id yields null; any other id gets a fresh CallAnalytics on every call.
     */
    override fun getChannelInfo(channelId: String?): CallAnalytics? = if (channelId != null) {
        // Username and account id come from the global client and are null when there is none.
        CallAnalytics(
            ClientState.getAnalytics(),
            ClientState.getCrypto(),
            AppGlobals.getClient()?.getOwnUsername(),
            AppGlobals.getClient()?.getAccountId(),
            channelId
        )
    } else {
        null
    }

    override fun getImageProvider(): ContactImageProvider = ProfileImageLoader()

    override fun getMessageFactory(): ChatMessageFactory<out Message>? = createMessageSource()

    fun createMessageSource(): ChatMessageFactory<out Message> {
        // Requires a roster: the !! throws NullPointerException when AppGlobals.getRoster() is
        // null. A new factory is built on each call.
        return MessageFactory(getContactList(), AppGlobals.getRoster()!!)
    }

    /**
     * The channel name reported is the client's account id.
     */
    override fun getChannelName(): String? = client.getAccountId()

    override fun getAdhocContact(): AdhocContact = AdhocContact

    override fun getDispatcher(): DispatchCallActions = dispatcher

    override fun getPlugin(): CallDispatchPlugin = dispatchHelper

    fun getCallHelper() = dispatchHelper

    /** A channel gained its call list (StatusUpdateTask): the plug-in lists its dispatch channels again. */
    fun onDispatchChannel() = dispatchHelper.refreshChannels()

    /** A pushed change to a channel's calls (call_update, call_taken, call_ended) goes to the plug-in. */
    fun onCallCommand(command: String, json: JSONObject, channel: contact.Contact?) = dispatchHelper.handleCommand(command, json, channel)


    /**
     * Index 0 refreshes channels. Index 1 clears the notifier and, only when getType2() is 23,
     * releases channels with false. Index 2 releases with the AudioRequest's ready flag, or false
     * for any other event class. Index 3 updates all calls. Index 4 refreshes only for a
     * StatusFilter whose isHidden() is true.
     */
    private class EventHandler(private val index: Int, private val owner: CallEnvironment) : (Event) -> Unit {
        override fun invoke(event: Event) {
            when (index) {
                0 -> { owner.getCallHelper().refreshChannels() }
                1 -> {
                    owner.notifier.clear()
                    if (event.getType2() == 23) { owner.getCallHelper().releaseChannels(false) }
                }
                2 -> {
                    owner.getCallHelper().releaseChannels((event as? AudioRequest)?.ready ?: false)
                }
                3 -> { owner.getCallHelper().updateAllCalls() }
                4 -> {
                    val item = event as? StatusFilter
                    if (item?.isHidden() == true) { owner.getCallHelper().refreshChannels() }
                }
            }
        }
    }
}
