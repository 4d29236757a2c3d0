/*
 * Implements the message environment for one session. It keeps two lists, each guarded by its own
 * lock: restriction sources, which handle commands and decide reconnects, and restriction
 * policies, which are checked against each message to rate or block it. Numeric status ids are
 * turned into prefixed log lines written to an optional sink. The remaining members read values
 * from the client core, the app config or platform singletons on every access. Session members not
 * overridden here come from the delegated sessionEnvironment.
 */
package com.seldezo.client.core.incoming

import app.chat.item.HistoryStore
import app.history.HistoryManager
import app.history.MessageDatabase
import app.history.MessageItem
import app.roster.ContactList
import app.session.StringUtils
import app.text.TextBuilders
import chat.messages.Message
import chat.messages.restriction.OutgoingMessageRestrictionStatus
import chat.messages.restriction.RestrictionPolicy
import chat.messages.restriction.RestrictionSource
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ContactCache
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.getAnalytics
import com.seldezo.client.core.session.SessionContext
import com.seldezo.core.ActionSink
import com.seldezo.core.ContentKind
import com.seldezo.core.LogWriter
import com.seldezo.platform.App
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.TaskScheduler
import com.seldezo.platform.plugins.PlugInRegistry
import com.seldezo.plugins.PlugInTransmissionListener
import app.roster.Contact
import contact.Contact as ContactInfo
import org.json.JSONObject

/**
 * statusSink may be null, in which case every status line built below is dropped.
 */
internal class RestrictionsController(private val client: ClientCore,
    sessionEnvironment: SessionContext,
    statusSink: LogWriter?) : MessageEnvironment, SessionContext by sessionEnvironment {
    /**
     * Guarded by its own monitor and read in insertion order by getRestrictions, processCommand,
     * rejectCommand and canReconnect.
     */
    private val restrictions = arrayListOf<RestrictionSource>()
    /**
     * Locked separately from restrictions, so policy checks never wait on command handling; list
     * order decides getMessageRestriction's result.
     */
    private val statusRestrictions = arrayListOf<RestrictionPolicy>()
    private val statusSink = statusSink

    override fun addRestriction(restriction: RestrictionSource) {
        synchronized (this.restrictions) {
            restrictions.add(restriction)
        }
    }

    override fun removeRestriction(restriction: RestrictionPolicy) {
        synchronized (statusRestrictions) {
            statusRestrictions.add(restriction)
        }
    }

    /**
     * The mapped list is built under the lock, so callers can iterate it after the lock is
     * released.
     */
    override fun getRestrictions(): List<OutgoingMessageRestrictionStatus> {
        synchronized (restrictions) {
            return restrictions.map { it.status }
        }
    }

    /**
     * Stops at the first source whose handleCommand returns true, so later sources never see a
     * command an earlier one took; false when the list is empty or no source handles it.
     */
    override fun processCommand(command: String, payload: JSONObject): Boolean {
        synchronized (restrictions) {
            return restrictions.any { it.handleCommand(command, payload) }
        }
    }

    override fun rejectCommand(command: String, payload: String): Boolean {
        synchronized (restrictions) {
            return restrictions.any {
                it.rejectCommand(command, payload)
            }
        }
    }

    /**
     * Every policy is checked, but only the first result counts: its ordinal indexes back into the
     * enum values. With no policies, ordinal 0, the first declared constant, is returned.
     */
    override fun getMessageRestriction(message: Message): RestrictionPolicy.RestrictionResult {
        synchronized (statusRestrictions) {
            val statuses = statusRestrictions.map {
                it.check(message)
            }
            return RestrictionPolicy.RestrictionResult.values()[
                    statuses.map {
                        it.ordinal
                    }.firstOrNull() ?: 0
            ]
        }
    }

    /**
     * Routes a numeric id to one logger; ids other than 1, 2, 8, 512 and 4096 are ignored. For
     * example, id 4096 with name "7", status "ok" and needsRetry false logs "(TEXT) Text message 7
     * ok".
     */
    override fun updateStatus(id: Int, name: String?, status: String, needsRetry: Boolean, alsoConsole: Boolean) {
        when (id) {
            1 -> markSent(name, status, needsRetry, alsoConsole)
            2 -> markDelivered(name, status, needsRetry, alsoConsole)
            8 -> markFailed(name, status, needsRetry, alsoConsole)
            512 -> markPending(name, status, needsRetry, alsoConsole)
            4096 -> markRead(name, status, needsRetry, alsoConsole)
        }
    }

    /**
     * Builds the prefix, then the id and a space only when the id is non-empty, then extra;
     * alsoConsole picks the debug level over warning. The next two loggers follow the same shape
     * with other prefixes.
     */
    override fun markSent(id: String?, extra: String, isImage: Boolean, alsoConsole: Boolean) {
        var msg = if (isImage) "(VOICE) Retry " else "(VOICE) Audio "
        if (!ImageUtils.isEmpty(id)) {
            msg += "$id "
        }
        msg += extra
        if (alsoConsole) {
            statusSink?.logDebug(msg)
        } else {
            statusSink?.logWarning(msg)
        }
    }

    override fun markPending(id: String?, extra: String, isImage: Boolean, alsoConsole: Boolean) {
        var msg = if (isImage) "(LOCATION) Retry " else "(LOCATION) Location "
        if (!ImageUtils.isEmpty(id)) {
            msg += "$id "
        }
        msg += extra
        if (alsoConsole) {
            statusSink?.logDebug(msg)
        } else {
            statusSink?.logWarning(msg)
        }
    }

    override fun markRead(id: String?, extra: String, isImage: Boolean, alsoConsole: Boolean) {
        var msg = if (isImage) "(TEXT) Retry " else "(TEXT) Text message "
        if (!ImageUtils.isEmpty(id)) {
            msg += "$id "
        }
        msg += extra
        if (alsoConsole) {
            statusSink?.logDebug(msg)
        } else {
            statusSink?.logWarning(msg)
        }
    }

    /**
     * With an empty id nothing separates prefix and extra beyond the prefix's trailing space, e.g.
     * "(ALERT) Alert lost".
     */
    override fun markDelivered(id: String?, extra: String, isImage: Boolean, alsoConsole: Boolean) {
        var msg = if (isImage) "(ALERT) Retry " else "(ALERT) Alert "
        if (!ImageUtils.isEmpty(id)) {
            msg += "$id "
        }
        msg += extra
        if (alsoConsole) {
            statusSink?.logDebug(msg)
        } else {
            statusSink?.logWarning(msg)
        }
    }

    override fun markFailed(id: String?, extra: String, isImage: Boolean, alsoConsole: Boolean) {
        var msg = if (isImage) "(IMAGE) Retry " else "(IMAGE) Image "
        // Unlike the other loggers, an empty id prints "<new>" and extra always gets a leading
        // space, e.g. "(IMAGE) Image <new> failed".
        msg += if (ImageUtils.isEmpty(id)) "<new>" else id
        msg += " $extra"
        if (alsoConsole) {
            statusSink?.logDebug(msg)
        } else {
            statusSink?.logWarning(msg)
        }
    }

    /**
     * While active, asks the current account, which must exist or !! throws; otherwise searches
     * the session's contact list by name.
     */
    override fun hasContact(name: String): Boolean {
        return if (isActive) {
            App.getCurrentAccount()!!.hasContact(name)
        } else {
            userInfo.findByName(name) != null
        }
    }

    /**
     * Reports through events.onStateChanged once per call, either inline or later from a
     * background task.
     */
    override fun startChat(contact: Contact, connect: Boolean, events: StateListener) {
        // Already signed in and no new connection requested: success is reported at once and no
        // task starts.
        if (!connect && client.isSignedIn) {
            events.onStateChanged(true, false)
            return
        }
        // A limit below 1 is reported as (false, false) without scheduling anything.
        val unreadCount = client.offlineMessageLimit
        if (unreadCount < 1) {
            events.onStateChanged(false, false)
            return
        }

        // Sign-in state is read again inside the task because it may change before the task runs.
        TaskScheduler.get().execute({
            val contactDatabase = contactDatabase
            val online = client.isSignedIn
            // Only type 0 contacts with a database whose history manager is not busy try an
            // offline message; a refused start reports (false, true), every other case (false,
            // false).
            if (online) {
                events.onStateChanged(true, false)
            } else if (contact.type == 0 && contactDatabase != null && !(contactDatabase as HistoryManager).isBusy()) {
                if (contactDatabase.startOfflineMessage(1, contact, unreadCount)) {
                    events.onStateChanged(true, false)
                } else {
                    events.onStateChanged(false, true)
                }
            } else {
                events.onStateChanged(false, false)
            }
        }, "offline voice ui")
    }

    override val isAppActive: Boolean
        get() = App.getLazyHelper().isActive

    /**
     * True when per-user volume is disabled or automatic playback gain is on; otherwise follows
     * whether the amplifier gain setting is synced.
     */
    override val isPaused: Boolean get() {
        if (settings.getDisablePerUserVolume().value) {
            return true
        }
        if (settings.getPlaybackAutomaticGainEnabled().value) {
            return true
        }
        return settings.getPlaybackAmplifierGain().isSynced
    }

    /**
     * A synced, enabled automatic gain wins; a synced amplifier gain then forces false; otherwise
     * the automatic gain flag's own value decides.
     */
    override val isForeground: Boolean get() {
        val ft = settings.getPlaybackAutomaticGainEnabled()
        if (ft.isSynced && ft.value) {
            return true
        }
        if (settings.getPlaybackAmplifierGain().isSynced) {
            return false
        }
        return ft.value
    }

    /**
     * Same precedence as isForeground, applied to the recording settings.
     */
    override val isConnected: Boolean get() {
        val ft = settings.getRecordingAutomaticGainEnabled()
        if (ft.isSynced && ft.value) {
            return true
        }
        if (settings.getRecordAmplifierGain().isSynced) {
            return false
        }
        return ft.value
    }

    /**
     * Does nothing without a database or while offline; the database must be a HistoryManager or
     * the cast throws.
     */
    override fun clearMessages() {
        val database = contactDatabase
        if (database != null && isOnline) {
            (database as HistoryManager).clearMessages()
        }
    }

    /**
     * True as soon as any source, checked in list order, has an active status; false for an empty
     * list.
     */
    override fun canReconnect(report: Boolean): Boolean {
        synchronized (restrictions) {
            for (restriction in restrictions) {
                val status = restriction.status
                if (status.active) {
                    if (report) {
                        restriction.status = status
                    }
                    return true
                }
            }
            return false
        }
    }

    /**
     * This and the getters below read fresh values on every access and cache nothing.
     */
    override val contactDatabase: MessageDatabase? get() {
        return client.messageDatabase
    }

    override val username: String? get() {
        return client.ownUsername
    }

    override val preferences: ChannelRef get() {
        return client.selection
    }

    override val history: HistoryStore get() {
        return client.recents
    }

    override val filter: ContactCache get() {
        return client.recentCallAlertFilter
    }

    override val settings: ConfigStore get() {
        return App.getConfig()
    }

    override val notifier: Analytics get() {
        return getAnalytics()
    }

    override val userInfo: ContactList get() {
        return client.contactList
    }

    override val pluginHost: PlugInTransmissionListener get() {
        return PlugInRegistry.getTransmissionListener()
    }

    override val mediaSession: ActionSink? get() {
        return App.getSettings()
    }

    override val timestamp: Long get() {
        return System.currentTimeMillis()
    }

    /**
     * Recording amplifier gain clamped to -40..40, e.g. 55 gives 40 and -60 gives -40.
     */
    override val unreadCount: Int get() {
        return Math.min(40, Math.max(-40, settings.getRecordAmplifierGain().value))
    }

    /**
     * With per-user volume disabled the global playback gain is returned unclamped; otherwise the
     * account's gain for username, defaulting to that global gain, is clamped to -40..40.
     */
    override fun getUserPosition(username: String): Int {
        if (settings.getDisablePerUserVolume().value) {
            return settings.getPlaybackAmplifierGain().value
        }
        return Math.min(40, Math.max(-40, App.getCurrentAccount()!!.getGain(username, settings.getPlaybackAmplifierGain().value)))
    }

    /**
     * A locked selected contact blocks any switch, whatever the setting says.
     */
    override fun notifyContact(contact: Contact, source: ContentKind) {
        if (client.selectedContact?.isLocked == true) {
            return
        }
        // "always" notifies when in the background or minimized, "never" suppresses, and any other
        // value notifies only in the background.
        val notifyContactIsCurrent = settings.getFileActivateIncoming().value
        val needNotify = if (StringUtils.compareIgnoreCaseNullSafe(notifyContactIsCurrent, "always") == 0) {
            !App.getLazyHelper().isForeground || App.getUiManager().isMinimized()
        } else if (StringUtils.compareIgnoreCase(notifyContactIsCurrent, "never") == 0) {
            false
        } else {
            !App.getLazyHelper().isForeground
        }
        if (!needNotify) {
            return
        }

        client.selectContactFromSource(contact, null, null, source)
    }

    /**
     * Stops at the first BLOCKED result; the blocked message goes to sendItem while the policy
     * lock is still held, then true is returned.
     */
    override fun isFiltered(message: Message): Boolean {
        synchronized (statusRestrictions) {
            val blocked = statusRestrictions.any { it.check(message) == RestrictionPolicy.RestrictionResult.BLOCKED }
            if (blocked) {
                sendItem(message.contact, null, message.type, message.subject, HistoryManager.currentAccountId(), message.isPlayed)
                return true
            }
            return false
        }
    }

    override fun sendItem(contact: ContactInfo?, id: MessageItem?, type: Int, message: String?, hash: String?, translate: Boolean) {
        client.sendItem(contact, id, type, message, hash, translate)
    }

    /**
     * This and playAlertTone each post one fixed code with the client; the code alone tells a UI
     * refresh from the alert tone.
     */
    override fun refreshUi() {
        TextBuilders.postIntMessage(46, client)
    }

    override fun playAlertTone() {
        TextBuilders.postIntMessage(87, client)
    }

    /**
     * Timing depends on client.runWhenReady, not on a direct post to the main thread.
     */
    override fun postToMain(runnable: Runnable) {
        client.runWhenReady(runnable)
    }
}
