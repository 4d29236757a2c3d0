/*
 * Keeps a news bot contact and its NewsLoader in step with client events delivered to setData.
 * Construction sets up the read tracker and deletion listener and syncs the contact. Event 0
 * rebuilds the loader from createConfig. Event 1 runs updateNewsState, which starts the loader
 * subject to remote config and an optional wait for a first message. Events 22 and 23 stop it.
 * buildSessionKey ties the stored alias to the current user and device, and the ItemActions
 * members only pass this object to ItemActionsHelper.
 */
package com.seldezo.ui.qr

import app.events.Event
import app.roster.NewsBotContact
import app.roster.NewsBotProfile
import app.session.TaskRunner
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import app.roster.ContactList
import com.seldezo.client.core.incoming.ImageMessageHandler
import com.seldezo.client.core.incoming.TextMessageHandler
import com.seldezo.client.core.news.BotDeletedListener
import com.seldezo.client.core.news.DelegatingInternalEnvironment
import com.seldezo.client.core.news.NewsFetcher
import com.seldezo.client.core.news.NewsLoader
import com.seldezo.client.core.news.NewsPayloadMessage
import com.seldezo.client.core.news.NewsReadTracker
import com.seldezo.core.Action
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.AppInfo
import com.seldezo.platform.AppStorage
import com.seldezo.platform.RemoteConfig
import com.seldezo.platform.TimerManager
import com.seldezo.platform.timer.BackgroundTimer
import com.seldezo.platform.tls.TlsProviderInstaller
import com.seldezo.ui.ItemActions
import com.seldezo.ui.ItemActionsHelper
import java.util.Locale

class NewsManager(client: ClientCore) : ItemActions {
    private val client: ClientCore = client
    /**
     * Null until a setData event 0 gets a non-null config; each later 0 stops the old loader but
     * replaces it only when a new config can be built.
     */
    private var newsBot: NewsLoader? = null
    /**
     * Holds the pending retry from updateNewsState, so that a new retry or a stop event can cancel
     * it first.
     */
    private var retryTimer: TaskRunner? = null
    private val analyticsEvents: NewsReadTracker
    private val newsListener: BotDeletedListener

    init {
        val analytics = Analytics.getAnalytics()
        analyticsEvents = NewsReadTracker(analytics)
        newsListener = BotDeletedListener(Analytics.getAnalytics())
        syncNewsContact()
    }

    internal fun getNewsBot(): NewsLoader? {
        return newsBot
    }

    /**
     * Returns null as soon as the roster, the shared contact list or the network factory from
     * AppGlobals is missing, so no loader is built in that case.
     */
    private fun createConfig(): NewsLoader.NewsLoaderConfig? {
        val tlsMgr = TlsProviderInstaller()
        val checker = NewsFetcher(tlsMgr)
        val storage = AppStorage.getInstance()
        val contacts = client.contactList
        val tracksEnv = AppGlobals.getRoster()
        val dlgTextMessages: TextMessageHandler? =
            if (tracksEnv == null) null else TextMessageHandler(DelegatingInternalEnvironment(tracksEnv))
        if (dlgTextMessages == null) return null
        val dlgImageMessages: ImageMessageHandler?
        val imageEnv = AppGlobals.getRoster()
        val list: ContactList? = if (imageEnv == null) null else AppGlobals.contactList
        dlgImageMessages =
            if (imageEnv == null || list == null) null else ImageMessageHandler(
                DelegatingInternalEnvironment(imageEnv),
                list,
                null,
                null,
                NewsPayloadMessage.Factory
            )
        if (dlgImageMessages == null) return null
        val bridge = AppGlobals.getNetworkFactory()
        if (bridge == null) return null
        val timer = BackgroundTimer()
        val sessionKey = buildSessionKey()
        val deviceId = client.getDeviceId()
        val verString = AppInfo.getVersionName()
        // True if the app reports ready or the current user is an admin.
        val premiumAvailable = AppInfo.isAppReady() || client.isCurrentUserAdmin()
        return NewsLoader.NewsLoaderConfig(
            checker, storage, contacts, dlgTextMessages, dlgImageMessages, bridge, timer,
            86400000L, deviceId, verString, premiumAvailable, sessionKey
        )
    }

    /**
     * Returns the "username:id" key of the news state. The id is lowercased and gets
     * "@domain" unless the customization is free; a missing or empty id becomes `[free]`.
     */
    private fun buildSessionKey(): String {
        val sb = StringBuilder()
        sb.append(client.getOwnUsername())
        sb.append(':')
        // With username "ann", device id "AB12", topic "Corp" and a muted customization, the key
        // is "ann:ab12@corp". If the customization is not muted it is "ann:ab12", and a null id
        // gives "ann:[free]". An empty id with a non-empty topic on a muted customization takes
        // the first branch and gives "ann:@corp".
        var channel = client.getDeviceId()
        val roster = client.currentCustomization
        var domain = roster.getTopic()
        if (domain == null) domain = ""
        domain = domain.lowercase(Locale.ROOT)
        channel = channel?.lowercase(Locale.ROOT)
        if (channel != null && domain.isNotEmpty() && roster.isMuted()) {
            channel = "$channel@$domain"
        } else if (channel == null || channel.isEmpty()) {
            channel = "[free]"
        }
        sb.append(channel)
        return sb.toString()
    }

    private fun syncNewsContact() {
        val news = NewsBotContact
        val storage = AppStorage.getInstance()
        // The alias is stored under the session key, so each user and device pair keeps its own
        // value.
        val savedVal = (storage as AppStorage).getOptionalString("last_checked_name" + buildSessionKey())
        news.setAlias(savedVal)
        NewsBotProfile.setLanguageManager(AppGlobals.getNetworkFactory())
        val contactList = client.contactList
        val found = contactList.getContact(news.id)
        // The contact is added, and the message list refreshed, only when it is absent, so
        // repeated syncs add no duplicate; counters are attached on every sync.
        if (found == null) {
            contactList.addSharedContact(news)
            client.getMessages().refreshList()
        }
        contactList.attachCounters(news)
    }

    private fun updateNewsState() {
        val newsConfig: RemoteConfig = RemoteConfig.getInstance()
        // When news is disabled, the listener and contact are removed and any loader is stopped,
        // but retryTimer is left as it is.
        if (!newsConfig.isNewsbotEnabled()) {
            AppGlobals.getCoreSettings().logInfo("(NEWS) News disabled by Firebase config")
            client.getMessages().removeListener(newsListener)
            client.getMessages().remove(NewsBotContact)
            if (newsBot != null) {
                newsBot!!.stop2()
            }
            return
        }
        // A started loader ends the method here, so repeated calls do not restart it.
        if (newsBot != null && newsBot!!.isStarted) return
        client.getMessages().addListener(newsListener)
        if (RemoteConfig.getInstance().isNewsbotActivityDelayed()) {
            val cfg = AppGlobals.getConfig()
            val msgSent = cfg.getLongValue("timeBeforeFirstSentMessage")
            val msgRcv = cfg.getLongValue("timeBeforeFirstReceivedMessage")
            // When both values are zero the method does not start the loader and reschedules
            // itself instead.
            if (msgSent == 0L && msgRcv == 0L) {
                AppGlobals.getCoreSettings()
                    .logInfo("(NEWS) User has not sent a message yet, not starting news bot")
                // Cancels any earlier retry so that only one is pending at a time.
                if (retryTimer != null) {
                    retryTimer!!.stop()
                }
                val t = BackgroundTimer()
                val tick: Runnable = object : Runnable {
                    override fun run() {
                        // Stops the timer that fired before re-running the check, which may
                        // schedule a new one.
                        if (retryTimer != null) {
                            retryTimer!!.stop()
                        }
                        updateNewsState()
                    }
                }
                t.schedule(600000L, tick, "retry news start")
                retryTimer = t
                return
            }
        }
        AppGlobals.getCoreSettings().logInfo("(NEWS) Starting Seldezo News")
        // newsBot is read when the task runs, so if no loader has been built by then nothing
        // starts.
        val task: Action? = object : Action {
            override fun run() {
                if (newsBot != null) newsBot!!.start()
            }
        }
        TimerManager.getInstance().execute(task, "start news")
    }

    override fun setData(event: Event) {
        // Types not listed here are ignored; branches 0, 1, 22 and 23 run under this object's
        // lock.
        when (event.type2) {
            0 -> synchronized(this) {
                if (newsBot != null) newsBot!!.stop2()
                syncNewsContact()
                val config = createConfig()
                if (config != null) newsBot = NewsLoader(config)
            }

            1 -> synchronized(this) {
                client.sendChannelStatus(false, NewsBotContact)
                // A 1 that arrives before any 0 has built a loader leaves nothing to start.
                updateNewsState()
                NewsBotContact.setStatus(2)
            }

            142 -> syncNewsContact()
            22, 23 -> synchronized(this) {
                AppGlobals.getCoreSettings().logInfo("(NEWS) Stopping Seldezo News")
                NewsBotContact.setAudioPair(null, null)
                if (retryTimer != null) retryTimer!!.stop()
                if (newsBot != null) newsBot!!.stop2()
            }

            42 -> {
                val h = client.getHistoryManager()
                if (h != null) h.addCallback(analyticsEvents)
            }
        }
    }

    /**
     * Each ItemActions member below only forwards this object to the matching ItemActionsHelper
     * call.
     */
    override fun setActive2(active: Boolean) {
        ItemActionsHelper.setItemFlag(this, active)
    }

    override fun refresh() {
        ItemActionsHelper.refreshItem(this)
    }

    override fun close2() {
        ItemActionsHelper.clickItem(this)
    }

    override fun onShown() {
        ItemActionsHelper.resetItem(this)
    }

    override fun reset() {
        ItemActionsHelper.selectItem(this)
    }

    override fun setText2(text: String?) {
        ItemActionsHelper.setItemText(this, text)
    }
}
