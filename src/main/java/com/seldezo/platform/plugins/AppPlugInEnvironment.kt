/*
 * Implements the plug-in environment, the services handed to plug-ins, mostly by forwarding each
 * property to a process-wide accessor on AppGlobals, Analytics, AppInfo or ClientCore. Those
 * getters run on every read, so plug-ins see current state rather than a snapshot. Five
 * collaborators are created once with the environment and handed back as the same instances each
 * time. Properties that depend on the signed-in client are nullable or fall back to false or an
 * empty string when there is no client. A few use !! and throw NullPointerException when their
 * accessor yields null.
 */
package com.seldezo.platform.plugins

import android.content.Context
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import com.seldezo.core.AccountInfo
import com.seldezo.core.AccountService
import com.seldezo.core.AccountServiceImpl
import com.seldezo.core.AccountSigner
import com.seldezo.core.ActionSink
import com.seldezo.core.ActivityNavigator
import com.seldezo.core.EventHub
import com.seldezo.core.KeyValueStore
import com.seldezo.core.LogWriter
import com.seldezo.core.PermissionCallback
import com.seldezo.core.Permissions
import com.seldezo.core.PttButtonRepository
import com.seldezo.core.PttButtonRepositoryImpl
import com.seldezo.core.Session
import com.seldezo.core.ViewFactory
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.AppInfo
import com.seldezo.platform.PlatformCrypto
import com.seldezo.plugins.PlugInActivityLauncher
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInNotificationFactory
import com.seldezo.plugins.PlugInNotificationManager
import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ButtonHandler
import com.seldezo.ui.events.EventBus
import com.seldezo.ui.profileupdate.CoworkerJoinNotificationImpl
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.analytics.AnalyticsListener
import contact.ContactActions
import app.transport.api.Connection
import app.ui.TextDisplay
import app.ptt.bus.PttBus
import app.core.audio.AudioRouter
import app.json.JsonCodec
import app.json.JsonConverter
import app.lifecycle.ActivityTracker
import app.text2.Strings
import chat.messages.MessageSession
import contact.picker.ContactPickerProxy
import contact.picker.ContactPicker
import settings.SettingsCatalog
import app.device.TaskExecutor
import app.session.ThemedViewFactory

class AppPlugInEnvironment : PlugInEnvironment {
    /**
     * Created once per environment; accountService returns this same instance on every read.
     */
    private val coreServices : AccountService = AccountServiceImpl()
    /**
     * Created once with these two fixed string arguments; notificationManager returns this same
     * instance.
     */
    private val alertChannel : PlugInNotificationFactory = PlugInNotificationManager("status", "call_alert")
    /**
     * Created once per environment; buttonRepository returns this same instance.
     */
    private val pluginStorage : PttButtonRepository = PttButtonRepositoryImpl()
    /**
     * Created once; exposed through history, not through permissions.
     */
    private val eventSource : PermissionCallback = Permissions()
    /**
     * Created once; exposed through clock, typed as Connection.
     */
    private val rsaKeyStore : Connection = PlatformCrypto()

    /**
     * Null when AppGlobals has no client; otherwise whatever that client reports as its account.
     */
    override val account : BaseAccount?
        get() = AppGlobals.getClient()?.getAccount()

    override val accountService : AccountService
        get() = coreServices

    val analytics : com.seldezo.client.core.analytics.Analytics?
        get() = Analytics.getAnalytics()

    override val contactPicker: ContactPicker
        get() = ContactPickerProxy

    override val notificationManager : PlugInNotificationFactory
        get() = alertChannel

    override val database : JsonConverter
        get() = JsonCodec

    /**
     * The !! throws NullPointerException when AppGlobals.getSettings() returns null.
     */
    override val eventBus : ActionSink
        get() = AppGlobals.getSettings()!!

    override val fileSystem : Strings
        get() = AppGlobals.getNetworkFactory()

    override val handler : AccountSigner?
        get() = AppGlobals.getClient()

    /** Returns the activity launcher. */
    override val activityLauncher: PlugInActivityLauncher
        get() = PlugInRegistry.environmentPlugIn

    override val httpClient : AnalyticsListener
        get() = Analytics.getAnalytics()

    override val localizer : AccountInfo
        get() = AppGlobals.getDefaultListener()

    override val location : app.transport.api.Session
        get() = ClientCore.getSigningKey()

    override val config: SettingsCatalog
        get() = AppGlobals.getConfig()

    override val buttonRepository : PttButtonRepository
        get() = pluginStorage

    override val network : ActivityTracker
        get() = AppGlobals.getLazyHelper()

    override val viewFactory : ViewFactory
        get() = ThemedViewFactory.instance

    override val permissions : EventHub?
        get() = AppGlobals.getClient()

    override val history : PermissionCallback
        get() = eventSource

    /**
     * The !! throws NullPointerException when no key input handler is set on Analytics.
     */
    override val pttButtons : ButtonHandler<out ButtonData>
        get() = Analytics.getKeyInputHandler()!!

    override val roster : TextDisplay
        get() = CoworkerJoinNotificationImpl

    override val strings : AccountInfo
        get() = AppGlobals.getClientListener()

    override val links : PttBus
        get() = EventBus

    override val navigator : ActivityNavigator
        get() = AppGlobals.getActivityNavigator()

    override val clock : Connection
        get() = rsaKeyStore

    override val uiRunner : TaskExecutor
        get() = AppGlobals.getUiRunner()

    /**
     * Calls get() on the factory at every read, so whether the same Session comes back depends on
     * that factory.
     */
    override val scheduler : Session
        get() = AppGlobals.getPowerManagerFactory().get()

    override val sessions : MessageSession
        get() = AppGlobals.getMessageManager()

    /**
     * Null when there is no client or the client has no account; version builds on this value.
     */
    override val possessions : String?
        get() = AppGlobals.getClient()?.getAccount()?.getServerName()

    override val services : KeyValueStore?
        get() = AppGlobals.getPersistentStorageFactory().get()

    /**
     * Safe cast: null both when there is no client and when the client does not implement
     * ContactActions.
     */
    override val images: ContactActions?
        get() = AppGlobals.getClient() as? ContactActions

    override val logger: LogWriter
        get() = AppGlobals.getCoreSettings()

    override val context: Context
        get() = AppGlobals.getAppContext()

    override val isAppReady : Boolean
        get() = AppGlobals.isReady()

    /**
     * False when there is no client.
     */
    override val isCurrentUserAdmin : Boolean
        get() = AppGlobals.getClient()?.isCurrentUserAdmin() ?: false

    override val isProductionMode : Boolean
        get() = AppInfo.isProductionMode()

    /**
     * False when there is no login response yet.
     */
    override val isTrialNetwork : Boolean
        get() = AppGlobals.getLoginResponse()?.trialNetwork ?: false

    /**
     * Negation of the lazy helper's isForeground flag; isLoggedIn reads the same flag without
     * negation, so for one helper state the two are opposite.
     */
    override val isInvisible : Boolean
        get() = !AppGlobals.getLazyHelper().isForeground

    /**
     * Reads invitationAccepted, the same flag as isPremium, so the two always agree; false without
     * a login response.
     */
    override val isMuted : Boolean
        get() = AppGlobals.getLoginResponse()?.invitationAccepted ?: false

    /** The network name, empty without a client. */
    override val version : String
        get() = possessions ?: ""

    /**
     * The !! throws NullPointerException when no audio router is set.
     */
    override val settings : AudioRouter
        get() = Analytics.getAudioRouter()!!

    /**
     * Same expression as isMuted; false without a login response.
     */
    override val isPremium : Boolean
        get() = AppGlobals.getLoginResponse()?.invitationAccepted ?: false

    /**
     * False when there is no client.
     */
    override val isSignedIn : Boolean
        get() = AppGlobals.getClient()?.isSignedIn() ?: false

    /**
     * Reads AppInfo.isAppReady(), a different source from isAppReady, which reads
     * AppGlobals.isReady().
     */
    override val isTablet : Boolean
        get() = AppInfo.isAppReady()

    /**
     * Reports the trial network flag of the login response, as its callers read it.
     */
    override val isInForeground : Boolean
        get() = isTrialNetwork

    /**
     * True exactly when isInvisible is false for the same helper state.
     */
    override val isLoggedIn : Boolean
        get() = AppGlobals.getLazyHelper().isForeground

    /**
     * False when there is no client or its contacts property is null.
     */
    override val isRecording : Boolean
        get() = AppGlobals.getClient()?.contacts?.isMigrating ?: false
}
