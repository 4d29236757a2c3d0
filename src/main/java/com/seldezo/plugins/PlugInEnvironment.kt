/*
 * Exposes the app's services and state to a plug in as read-only properties, with no methods. The
 * plug in receives it in PlugIn.start3, and the dialog activity reaches it through
 * PlugInEnvironmentHolder to look up notifications by id with notificationManager.
 * activityLauncher starts plug in screens described by PlugInActivityRequest. Nullable properties
 * such as account, handler, permissions, services, images and possessions may be absent, so
 * callers must check them before use.
 */
package com.seldezo.plugins

import android.content.Context
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.analytics.AnalyticsListener
import app.core.audio.AudioRouter
import app.device.TaskExecutor
import app.ptt.bus.PttBus
import app.json.JsonConverter
import app.lifecycle.ActivityTracker
import app.text2.Strings
import app.transport.api.Connection
import app.ui.TextDisplay
import chat.messages.MessageSession
import com.seldezo.core.AccountInfo
import com.seldezo.core.AccountService
import com.seldezo.core.AccountSigner
import com.seldezo.core.ActionSink
import com.seldezo.core.ActivityNavigator
import com.seldezo.core.EventHub
import com.seldezo.core.KeyValueStore
import com.seldezo.core.LogWriter
import com.seldezo.core.PermissionCallback
import com.seldezo.core.PttButtonRepository
import com.seldezo.core.Session
import com.seldezo.core.ViewFactory
import com.seldezo.pttbuttons.ButtonData
import com.seldezo.pttbuttons.ButtonHandler
import contact.ContactActions
import contact.picker.ContactPicker
import settings.SettingsCatalog

/** Interface to the app environment  */
interface PlugInEnvironment {
    val context: Context

    val uiRunner: TaskExecutor

    val version: String

    val strings: AccountInfo

    val logger: LogWriter

    /**
     * Declared nullable, so code that needs an account has to handle the case where none is
     * present.
     */
    val account: BaseAccount?

    val settings: AudioRouter

    val config: SettingsCatalog

    val history: PermissionCallback

    val accountService: AccountService

    val handler: AccountSigner?

    val isPremium: Boolean

    val isSignedIn: Boolean

    /**
     * The out projection lets callers read ButtonData values from this handler but not pass in a
     * value of one particular ButtonData subtype.
     */
    val pttButtons: ButtonHandler<out ButtonData>

    val isMuted: Boolean

    val isRecording: Boolean

    val isTablet: Boolean

    val scheduler: Session

    val fileSystem: Strings

    val eventBus: ActionSink

    /** Finds notifications by ID  */
    val notificationManager: PlugInNotificationFactory

    val isInForeground: Boolean

    val isLoggedIn: Boolean

    val network: ActivityTracker

    val sessions: MessageSession

    val permissions: EventHub?

    val services: KeyValueStore?

    val database: JsonConverter

    val httpClient: AnalyticsListener

    val navigator: ActivityNavigator

    val buttonRepository: PttButtonRepository

    val clock: Connection

    val roster: TextDisplay

    val contactPicker: ContactPicker

    /**
     * Fully qualified because Session already names com.seldezo.core.Session here.
     */
    val location: app.transport.api.Session

    /**
     * Nullable like account and handler, so callers must handle the case where it is absent.
     */
    val images: ContactActions?

    val localizer: AccountInfo

    /** Get an activity launcher  */
    val activityLauncher: PlugInActivityLauncher

    val viewFactory: ViewFactory

    val links: PttBus

    val possessions: String?

    val isAppReady: Boolean

    val isCurrentUserAdmin: Boolean

    val isProductionMode: Boolean

    val isTrialNetwork: Boolean

    val isInvisible: Boolean
}
