/*
 * Gives dispatch call code access to its collaborators. These include executors, settings,
 * strings, contact and message services, the account, routing, per-channel analytics and the
 * dispatcher. It also takes callbacks for errors and for a channel. Most getters return nullable
 * values, so callers must handle their absence.
 */
package app.dispatch

import app.device.TaskExecutor
import f.i.k.analytics.CallAnalytics
import app.events.EventBus
import app.lifecycle.ActivityTracker
import app.text2.Strings
import chat.messages.Message
import chat.messages.MessageFactory
import chat.messages.MessageSession
import chat.routing.RoutingPolicy
import com.seldezo.core.AccountService
import com.seldezo.core.ActionSink
import com.seldezo.core.LogWriter
import contact.AdhocContact
import contact.ContactActions
import contact.ContactStore
import app.contacts.avatar.ContactImageProvider
import settings.SettingsCatalog

interface CallEnvironment {
    fun getAudioStore(): EventBus?
    fun getExecutor(): TaskExecutor?
    fun getSettings(): SettingsCatalog?
    fun getBackgroundExecutor(): TaskExecutor?
    fun getStrings(): Strings?
    fun getActionSink(): ActionSink?
    fun getContactStore(): ContactStore?
    fun getUsername(): String?
    fun getMessageSession(): MessageSession?
    fun getLogWriter(): LogWriter?
    fun getContactActions(): ContactActions?
    fun getCallListener(): CallListener?
    fun getAccountService(): AccountService?
    fun onError(error: String?)
    fun onChannel(channel: DispatchChannel?)
    fun isReady(): Boolean
    /**
     * Unlike most getters this one is non-null. CallNotificationFilter reads its foreground flag
     * directly.
     */
    fun getActivityTracker(): ActivityTracker
    fun getRoutingPolicy(): RoutingPolicy?
    fun getChannelInfo(channel: String?): CallAnalytics?
    fun getImageProvider(): ContactImageProvider?
    fun getMessageFactory(): MessageFactory<out Message>?
    fun getChannelName(): String?
    fun getAdhocContact(): AdhocContact?
    fun getPlugin(): CallDispatchPlugin?
    /**
     * Takes, ends and reloads the calls of a channel on the server.
     */
    fun getDispatcher(): DispatchCallActions?
}
