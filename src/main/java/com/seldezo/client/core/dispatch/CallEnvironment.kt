package com.seldezo.client.core.dispatch

import app.common.bus.EventBus
import app.roster.ContactList
import app.common.contacts.ContactsClient
import app.common.contacts.ui.ProfileImageProvider
import app.dispatch.CallDispatchPlugin
import app.dispatch.CallListener
import app.dispatch.CallNotificationFilter
import app.common.dispatch.DispatchAlertResolver
import app.dispatch.DispatchCallActions
import app.dispatch.DispatchChannel
import app.common.dispatch.DispatchEnvironment
import app.dispatch.MessageFilter
import app.cache.ChannelInfo
import app.common.dispatch.notifications.DispatchNotifier
import app.common.dispatch.notifications.DispatchNotifierImpl
import app.events.Event
import chat.messages.Message2
import com.seldezo.client.core.MessageManager
import app.common.messages.MessageSource
import app.common.navigation.Navigator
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
import com.seldezo.ui.ProfileImageFactory
import com.seldezo.ui.Svc
import com.seldezo.ui.navigation.AppNavigator
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Kotlin runs init blocks and property initializers in declaration order, so the properties
 * declared after this block are set only after these subscriptions and roster calls.
 */
class CallEnvironment(private val client: ClientCore, private val pttBus: EventBus) : DispatchEnvironment {
    init {
        // Each subscription's EventHandler index picks its branch in invoke: 0 for code 1, 1 for
        // codes 22 and 23, 2 for code 21, 3 for code 158, 4 for code 7. Keep indexes and codes in
        // step when adding one.
        arrayOf(
            pttBus.subscribeWithCode(1, EventHandler(0, this)),
            pttBus.subscribeWithCodes(setOf(22, 23), EventHandler(1, this)),
            pttBus.subscribeWithCode(21, EventHandler(2, this)),
            pttBus.subscribeWithCode(158, EventHandler(3, this)),
            pttBus.subscribeWithCode(7, EventHandler(4, this))
        ).let {
            CompositeDisposable(*it)
        }

        // The current resolver is merged into the DispatchAlertResolver chain, so it is kept
        // rather than replaced.
        client.messageManager.let { messageManager ->
            messageManager.alertResolver =
                ChainedPolicy(DispatchAlertResolver())
                    .merge(client.messageManager.alertResolver)
        }

        // Both roster blocks do nothing when no roster is available.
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

    private val dispatcher: DispatchCallActions = ChannelDispatcher(client, this)
    private val accountService = AccountServiceImpl()
    /**
     * Built on first use, so the plug-in environment's notification factory is read then, not at
     * construction.
     */
    private val notifier: DispatchNotifier by lazy {
        DispatchNotifierImpl(this, PlugInEnvironmentHolder.getEnvironment().getNotificationFactory())
    }
    private val dispatchHelper by lazy { CallDispatchPlugin(this) }
    private val callListener: CallListener = CallEventListener(this) { client.history }

    override fun getPttBus(): EventBus = pttBus

    override fun getTaskRunner() = AppGlobals.getTaskRunner()

    override fun getConfig() = AppGlobals.getConfig()

    override fun getBackgroundRunner() = TimerManager.get().backgroundRunner

    override fun getStorage() = AppGlobals.getStorage()

    override fun getAlerter() = client.alerter

    override fun getContactList(): ContactList = client.contactList

    override fun getUsername() = client.getOwnUsername()

    override fun getMessageManager(): MessageManager = client.messageManager

    override fun getLogger() = AppGlobals.getLogger()

    override fun getClient(): ContactsClient = client

    override fun getCallListener(): CallListener = callListener

    override fun getAccountService(): AccountService = accountService

    override fun onError(error: String) {
        Svc.showError(error, null)
    }

    /**
     * The channel's notification is updated before its status is sent to the client.
     */
    override fun onChannel(channel: DispatchChannel) {
        notifier.update(channel)
        client.sendChannelStatus(true, channel)
    }

    override fun isReady(): Boolean = AppGlobals.getConfig().isReady().value

    override fun getActivityTracker() = AppGlobals.getActivityTracker()

    /**
     * A new AppNavigator is built on every call.
     */
    override fun getNavigator(): Navigator = AppNavigator(Logger.getContext())

    /**
     * A null channel id yields null; any other id gets a fresh ChannelInfo on every call.
     */
    override fun getChannelInfo(channelId: String?): ChannelInfo? = if (channelId != null) {
        ChannelInfo(
            ClientState.getAnalytics(),
            ClientState.getCrypto(),
            AppGlobals.getClient()?.getOwnUsername(),
            AppGlobals.getClient()?.getPhone(),
            channelId
        )
    } else {
        null
    }

    override fun createUiFactory(): ProfileImageProvider = ProfileImageFactory()

    override fun createMessageSource(): MessageSource<out Message2> {
        // Requires a roster; the !! throws NullPointerException when AppGlobals has none.
        return MessageFactory(getContactList(), AppGlobals.getRoster()!!)
    }

    override fun getAccountId() = client.getPhone()

    override fun getDispatcher(): DispatchCallActions = dispatcher

    override fun getCallHelper() = dispatchHelper


    private class EventHandler(private val index: Int, private val owner: CallEnvironment) : (Event) -> Unit {
        override fun invoke(event: Event) {
            when (index) {
                0 -> { owner.getCallHelper().refreshChannels() }
                // Notifications are cleared for both codes 22 and 23, but channels are released
                // only for 23.
                1 -> {
                    owner.notifier.clear()
                    if (event.type == 23) { owner.getCallHelper().releaseChannels(false) }
                }
                2 -> {
                    // Passes the AudioRequest ready flag; any other event type releases with
                    // false.
                    owner.getCallHelper().releaseChannels((event as? AudioRequest)?.ready ?: false)
                }
                3 -> { owner.getCallHelper().updateAllCalls() }
                4 -> {
                    // Only a StatusFilter reporting hidden triggers a refresh; other events are
                    // ignored.
                    val item = event as? StatusFilter
                    if (item?.isHidden() == true) { owner.getCallHelper().refreshChannels() }
                }
            }
        }
    }
}
