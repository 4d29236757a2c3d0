/*
 * Runs the local emergency flow and tracks emergencies raised by other users on one configured
 * channel. A hardware press arms a one-shot timer. When the timer fires and its checks still pass,
 * a countdown starts; if the button starts a shift and the client is offline, a sign-in runs first
 * and an event of type 1 resumes the parked press. The countdown ticks once per second through the
 * timer callbacks until it reaches zero, then activates or cancels emergency mode depending on the
 * confirmation setting. Activation records history and sends a start command. When that command
 * succeeds, the location request, the alert and a voice message follow, and ending sends the
 * matching stop command. Remote start and end commands add or remove entries in the received list,
 * and most state is guarded by one lock that the timer and event callbacks take again before
 * touching fields.
 */
package com.seldezo.client.core.emergency

import android.os.Build
import android.os.SystemClock
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.EmergenciesRequest
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.packet.BooleanEvent
import com.seldezo.client.core.packet.ButtonEvent
import com.seldezo.client.core.packet.EmergencyIdEvent
import com.seldezo.client.core.packet.EmergencyUserEvent
import com.seldezo.client.core.packet.LongEvent
import com.seldezo.core.ContentKind
import com.seldezo.core.EventListener
import com.seldezo.core.Permissions
import com.seldezo.core.Session
import com.seldezo.core.StateListener
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.EmergencyNotifier
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.LocationProvider
import com.seldezo.platform.LocationResultListener
import com.seldezo.platform.TimerManager
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.ui.MainActivity
import com.seldezo.ui.SeldezoActivity
import app.text.TextBuilders
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.Contact
import app.history.HistoryManager
import app.history.MessageItem
import com.seldezo.core.signin.SignInContext
import app.events.Event
import app.location.LocationError
import app.expiry.PacketBuilder
import app.device.Clock
import app.device.Gate
import org.json.JSONObject

/**
 * A helper class that manages emergency modes.
 */

class EmergencyManager(client: ClientCore) : Session.Listener, EventListener, LocationResultListener, StateListener {

    internal val client = client
    private val ui = EmergencyNotifier(client)
    /**
     * True from a successful startEmergency until endEmergencyMode runs; writes happen under lock.
     */
    private var active = false
    /**
     * A press waiting for sign-in to finish. Set when a shift-starting button is pressed while
     * signed out and disconnected; consumed by event type 1, dropped by type 2 and by reset.
     */
    private var pendingPress: ButtonSource? = null
    /**
     * Id of the pending one-shot press timer, or -1 when none is armed.
     */
    private var hardwarePressTimer: Long = -1
    /**
     * Set in onStop once the audio router has been notified and refreshed for this countdown, so
     * stopCountdown knows to close the route. It is not tied to the location request.
     */
    private var locationTracking = false
    private var countingDown = false
    /**
     * Passed to every action sink sound call. It is cleared before each call and set and signalled
     * by stopCountdown.
     */
    private val gate = Gate()
    /**
     * Seconds left in the countdown. Decremented by tickCountdown, never below 0, and reset to 5
     * by stopCountdown.
     */
    private var countdownSeconds: Long = 5
    /**
     * Id of the repeating countdown timer, or -1. Timer callbacks compare against it, so callbacks
     * from an older timer are ignored.
     */
    private var countdownTimerId: Long = -1
    /**
     * Id of the 10-second timer started once an emergency transmission is ready, or -1. When it
     * finishes, the outgoing message is ended.
     */
    private var transmissionTimerId: Long = -1
    private var startTime: Long = 0
    /**
     * Generated on each activation and cleared when the mode ends. It travels with the start and
     * stop commands, the alert, the voice message and the location.
     */
    private var emergencyId: String? = null
    /**
     * Channel captured at activation. The stop command goes to it rather than to the channel
     * currently configured, and event type 7 resets when the two differ.
     */
    private var emergencyContact: ChannelWithSettings? = null
    /**
     * Whether the channel was connected when the countdown began. finishAlert calls
     * client.updateChannel only when this is false, then clears it.
     */
    private var wasConnected = false
    private var locationRequest: LocationProvider? = null
    /**
     * Button that started the current countdown, possibly null. It stays set through activation
     * for analytics and the alert, and finishAlert clears it.
     */
    private var pendingButton: ButtonSource? = null
    /**
     * Emergencies from other users that are currently open on the channel. Callers outside get
     * copies only.
     */
    private val receivedEmergencies = ArrayList<EmergencyEntry>()
    /**
     * Entries already ended, kept so that a repeated start for the same emergency is ignored. Only
     * reset empties it.
     */
    private val endedEmergencies = ArrayList<EmergencyEntry>()
    /**
     * Read from the require-confirmation setting at countdown start. When true, reaching zero
     * cancels instead of activating.
     */
    private var silentMode = false
    /**
     * True when activation happened while a different contact was selected; consumeSilentAlert
     * reads it once.
     */
    private var silentAlert = false
    private val lock = Any()
    /**
     * Taken only by sendAlert, so location and alert sending does not hold the main lock.
     */
    private val locationLock = Any()
    /**
     * The start or stop session in flight. It is cancelled before another one replaces it.
     */
    private var pendingCommand: EmergencySession? = null

    /** True if the client is ready.  */

    fun isClientReady(): Boolean {
        return client.isClientReady
    }

    /** True if emergency mode is active.  */

    fun isActive(): Boolean {
        synchronized(lock) {
            return active
        }
    }

    /**
     * True if the app is busy in emergency mode.
     */

    fun isBusy(): Boolean {
        synchronized(lock) {
            // Received emergencies and a press parked for sign-in count as busy as well, not just
            // active mode or the countdown.
            return active || countingDown || receivedEmergencies.isNotEmpty() || pendingPress != null
        }
    }

    /**
     * Activates emergency mode.
     */

    fun startEmergency(initiateResult: EnterReason) {
        // Does nothing when already active or when no channel is found, so repeated calls from the
        // countdown and the UI never create a second id.
        synchronized(lock) {
            if (!active) {
                val contact = getConnectedContact()
                if (contact != null) {
                    AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Activating emergency mode")
                    active = true
                    // Announces the mode change; endEmergencyMode posts the matching false.
                    client.postEvent(BooleanEvent(true))
                    startTime = SystemClock.elapsedRealtime()
                    val id = Analytics.getIdGenerator().generate()
                    emergencyId = id
                    emergencyContact = contact
                    val event = InternalEvent("emergency_mode_initiated")
                    event.putProperty("outcome", initiateResult.label())
                    // pendingButton is null when activation did not come from a button press, and
                    // the property is then null too.
                    event.putProperty("button", pendingButton?.label())
                    Analytics.getAnalytics().logEvent(event)
                    // Ends the countdown without finishAlert, so pendingButton survives for the
                    // alert and is cleared when the mode later ends.
                    stopCountdown()
                    val displayName = HistoryManager.getDirectory()
                    val timestamp = Clock.getBaseTime()
                    val hm = client.getHistoryManager()
                    hm?.addLocalEmergencyStart(contact, id, displayName, timestamp)
                    client.getMessages().addEmergency(contact, timestamp, id, displayName)
                    // Compared against the selection before openTalkScreen switches to the
                    // emergency channel.
                    silentAlert = !contact.isSameContact(client.getSelectedContact())
                    MainActivity.openTalkScreen(contact.id, null, null, ContentKind.Emergency)
                    // Requests the channel connection first; the start command is still issued
                    // right away.
                    if (!isConnected()) {
                        AppGlobals.getCoreSettings().logWarning("(EMERGENCY) Not connected to $contact - connecting before sending a command")
                        client.postSetChannelFlag(contact.name, true)
                    }
                    pendingCommand?.cancel()
                    val command = EmergencySession(client, true, contact, id)
                    // The alert, the location request and the voice message are sent only after
                    // the start command reports success. The pending command is cleared either
                    // way.
                    command.start { ok ->
                        if (ok) {
                            sendAlert(this@EmergencyManager)
                        }
                        clearPendingCommand(null)
                    }
                    // Kept so that a later end or reset can cancel it.
                    pendingCommand = command
                }
            }
        }
    }

    /**
     * Stops the emergency countdown with the specified result.
     */

    fun stopEmergency(result: EnterReason) {
        synchronized(lock) {
            // Only acts during a countdown; once emergency mode is active, endEmergency is the way
            // out.
            if (countingDown) {
                ui.sendAlertFor(result, pendingButton)
                stopCountdown()
                // silent is true, so finishAlert leaves the selection alone. skipRetry is true
                // only for SEND and AUTOMATIC; any other result with a shift-starting button stops
                // talking and posts a text message.
                finishAlert(true, null, null, null, false, result == EnterReason.SEND || result == EnterReason.AUTOMATIC)
            }
        }
    }

    /**
     * Ends emergency mode.
     */

    fun endEmergency(exitMethod: DismissReason, contact: Contact?, text: String?, channelUser: ChannelUser?, silent: Boolean) {
        synchronized(lock) {
            // Records no connection state, unlike the DISCONNECT state that reset passes.
            endEmergencyMode(exitMethod, contact, text, channelUser, silent, null)
        }
    }

    /** Does nothing with the exit method.  */

    fun reportExit(exitMethod: DismissReason) {
    }

    /**
     * Gets a list of received emergencies.
     */

    fun getReceivedEmergencies() : List<EmergencyEntry> {
        synchronized(lock) {
            // Copied under the lock so callers can iterate without holding it.
            return receivedEmergencies.toList()
        }
    }

    /**
     * Gets the last button that triggered the countdown.
     */

    fun getPendingButton(): ButtonSource? {
        // Read without the lock; the value can change while the countdown runs.
        return pendingButton
    }

    /** True if the countdown ends by canceling instead of activating emergency mode.  */

    val isSilent: Boolean
        get() = silentMode

    /** Checks whether hardware press handling is in progress for emergency mode.  */

    fun hasHardwarePressTimer(): Boolean {
        synchronized(lock) {
            return hardwarePressTimer != -1L
        }
    }

    /** Cancels any hardware press handling in progress for emergency mode.  */

    fun cancelHardwarePress(): Boolean {
        synchronized(lock) {
            // Clearing the id makes the scheduled callback ignore its timer when it fires, because
            // that callback compares against this field. Returns true only when a press was armed.
            if (hardwarePressTimer != -1L) {
                TimerManager.getInstance().isPending(hardwarePressTimer)
                hardwarePressTimer = -1
                return true
            }
        }
        return false
    }

    /** Cancels all emergencies.  */

    private fun reset() {
        // The caller holds the lock. The parked press is dropped, then the countdown, then any
        // active mode, which is ended with DISCONNECT in history. Clearing endedEmergencies means
        // an id that ended earlier is accepted again if it restarts.
        pendingPress = null
        stopCountdown()
        endEmergencyMode(DismissReason.OTHER, null, null, null, false, MessageItem.ConnectionState.DISCONNECT)
        receivedEmergencies.clear()
        endedEmergencies.clear()
    }

    // Countdown functions

    /** The action sink started the countdown sound; the ticks are scheduled when it stops. */
    override fun onStart() {
    }

    /**
     * When the sink's countdown sound stops, the per-second timer is scheduled. The audio router
     * is refreshed at most once per countdown.
     */
    override fun onStop() {
        synchronized(lock) {
            if (countingDown) {
                scheduleCountdownTick()
                if (!locationTracking) {
                    locationTracking = true
                    val router = Analytics.getAudioRouter()
                    router.notifyRouteChanged()
                    router.refreshRoutes()
                }
            }
        }
    }

    /** True if the emergency channel is enabled for emergencies.  */

    fun isSignedInForEmergency(): Boolean {
        // False when there is no channel or when emergencies are disabled on it.
        return getConnectedContact()?.isEmergencyDisabled() == false
    }

    private fun isConnected(): Boolean {
        val contact = getConnectedContact()
        val status = contact?.status
        // Status 2 or 6 counts as connected; a missing channel gives a null status and false.
        return status == 2 || status == 6
    }

    /**
     * Gets the dedicated channel for this session.
     */

    fun getConnectedContact(): ChannelWithSettings? {
        // The channel is looked up by the configured name on every call, so a settings change
        // takes effect immediately. The result is null until the client is ready or when no
        // channel has that name.
        if (!client.isClientReady) {
            return null
        }
        val settings = AppGlobals.getConfig()
        return client.getContacts().findChannel(settings.getEmergencyButtonChannelName().value)
    }

    /**
     * Checked both when the press arrives and again when its timer fires.
     */
    fun canTriggerHardwarePress(button: ButtonSource?): Boolean {
        if (!isClientReady()) {
            return false
        }
        if (!isSignedInForEmergency()) {
            return false
        }
        if (isCountdownActive) {
            return false
        }
        if (isActive()) {
            return false
        }
        // A signed-out user can still trigger with a shift-starting button, because the timer
        // callback signs in before the countdown.
        return client.isSignedIn || button?.startsShift == true
    }

    val isCountdownActive: Boolean
        get() {
            synchronized(lock) {
                return countingDown
            }
        }

    /** Called every second when counting down.  */

    private fun tickCountdown() {
        // The caller holds the lock. From 5, successive ticks post 4, 3, 2, 1 and then 0;
        // onTimerDone jumps straight to 0.
        if (countdownSeconds > 0) {
            countdownSeconds -= 1
        }
        client.postEvent(LongEvent(countdownSeconds))
        // run executes later on the timer thread and reads countdownSeconds at that time, not the
        // value posted here.
        TimerManager.getInstance().execute(object : Session.Action {
            override fun run() {
                // The gate is cleared before each sound call; stopCountdown sets and signals it.
                gate.clearSync()
                // At 0, silentMode decides the outcome. With confirmation required the countdown
                // cancels through AUTOMATIC_CANCEL; otherwise it activates through AUTOMATIC.
                if (countdownSeconds == 0L) {
                    if (isSilent) {
                        stopEmergency(EnterReason.AUTOMATIC_CANCEL)
                    } else {
                        startEmergency(EnterReason.AUTOMATIC)
                    }
                } else if (countdownSeconds == 1L) {
                    // The sound at 1 differs from the repeating one used at 2 and above.
                    client.getActionSink()?.onCountdownTick(gate)
                } else if (countdownSeconds > 1L) {
                    client.getActionSink()?.onCountdownRepeat(gate)
                }
            }
        }, "outgoing emergency tick")
    }

    override fun onRequestStarted() {
        // Logged as a timeout; in either case any pending location request is dropped while
        // active.
        AppGlobals.getCoreSettings().logWarning("(EMERGENCY) Failed to acquire the location (timeout)")
        abortLocationWait()
    }

    /** The location fix started; nothing to do until it resolves or times out. */
    override fun onRequestFinished() {
    }

    override fun onError(error: LocationError?) {
        AppGlobals.getCoreSettings().logWarning("(EMERGENCY) Failed to acquire the location ($error)")
        abortLocationWait()
    }

    override fun onLocationResolved(contact: Contact?, lat: Double, lon: Double, address: String?, accuracy: Double) {
        synchronized(lock) {
            // A fix is forwarded only while active. The request is released after the first fix,
            // so one location goes out per activation.
            if (active) {
                MainActivity.sendLocation(contact, lat, lon, address, accuracy, emergencyId)
                cancelLocationRequest()
            }
        }
    }

    override fun onTimerTick(timerId: Long) {
        synchronized(lock) {
            if (timerId == countdownTimerId) {
                // Ticks that arrive after the countdown has stopped are ignored.
                if (!countingDown) {
                    return
                }
                tickCountdown()
            }
        }
    }

    override fun onTimerDone(timerId: Long) {
        synchronized(lock) {
            if (timerId == countdownTimerId) {
                if (!countingDown) {
                    return
                }
                // Forcing 0 makes the last tick take the activate-or-cancel branch, however many
                // ticks arrived before.
                countdownSeconds = 0
                tickCountdown()
            } else if (timerId == transmissionTimerId) {
                // Ten seconds after an emergency transmission became ready, the message is ended.
                client.scheduleMessageEnd()
                cancelTransmissionTimer()
            }
        }
    }

    /**
     * The caller holds the lock, and calling this while not counting does nothing.
     */
    private fun stopCountdown() {
        if (!countingDown) {
            return
        }
        AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Stopping emergency countdown")
        countingDown = false
        gate.setAndSignal()
        if (countdownTimerId != -1L) {
            TimerManager.getInstance().isPending(countdownTimerId)
        }
        // Resetting the id and seconds lets the next countdown start fresh from 5; callbacks
        // carrying the old id no longer match.
        countdownTimerId = -1
        countdownSeconds = 5
        // Closes the audio route refreshed in onStop.
        if (locationTracking) {
            locationTracking = false
            val router = Analytics.getAudioRouter()
            router.closeRoute()
            router.runLater(null)
        }
    }

    // Emergency mode functions

    private fun abortLocationWait() {
        synchronized(lock) {
            if (active) {
                cancelLocationRequest()
            }
        }
    }

    /**
     * Stops an emergency.
     */

    private fun endEmergencyMode(exitMethod: DismissReason?, contact: Contact?, text: String?, channelUser: ChannelUser?, silent: Boolean, state: MessageItem.ConnectionState?) {
        // The caller holds the lock, and this returns without doing anything unless the mode is
        // active.
        if (!active) {
            return
        }
        AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Ending emergency mode")
        active = false
        client.postEvent(BooleanEvent(false))
        silentAlert = false
        startTime = 0
        val ts = client.getTalkState()
        val transmission = ts.getOutgoingMessage()
        // Only a transmission started in emergency mode is ended; a normal one keeps going.
        if (transmission != null && transmission.getMode() == ButtonSourceType.Emergency) {
            client.scheduleMessageEnd()
        }
        cancelLocationRequest()
        // Prefers the channel captured at activation, falling back to the current one.
        val c = (emergencyContact ?: getConnectedContact())
        val id = emergencyId
        // History and the stop command need both a channel and an id; without them, only the local
        // state is reset.
        if (c != null && id != null) {
            val displayName = HistoryManager.getDirectory()
            val timestamp = Clock.getBaseTime()
            val hm = client.getHistoryManager()
            hm?.addLocalEmergencyEnd(c, emergencyId, displayName, timestamp, state)
            client.getMessages().addEmergencyReason(c, timestamp, emergencyId, displayName, state)
            pendingCommand?.cancel()

            val command = EmergencySession(client, false, c, id)
            // finishAlert runs when the stop command completes, whatever its outcome. skipRetry is
            // true there, so it restores the selection instead of stopping talk.
            command.start { _ ->
                finishAlert(false, contact, text, channelUser, silent, true)
                clearPendingCommand(null)
            }
            pendingCommand = command
        }
        // Cleared right away; the stop command already holds its own copy of the id.
        emergencyId = null
        emergencyContact = null
        cancelTransmissionTimer()
    }

    /**
     * Completes an alert.
     * @param contact The contact to select.
     * @param text The text passed along with the selected contact.
     * @param channelUser The channel user to select.
     * @param showChat `true` to open the history screen of the selected contact.
     * @param skipRetry `false` to stop talking when the pending button starts a shift.
     */

    private fun finishAlert(silent: Boolean, contact: Contact?, text: String?, channelUser: ChannelUser?, showChat: Boolean, skipRetry: Boolean) {
        // Called with silent true from stopEmergency, and with silent false after the stop command
        // completes. For example, ending with a contact and showChat true selects that contact and
        // opens its history. Ending with no contact clears the selection only when no received
        // emergency remains.
        val button = pendingButton
        if (!skipRetry && button != null && button.startsShift) {
            client.stopTalking()
            TextBuilders.postIntMessage(165, client)
        } else if (!silent && client.isSignedIn) {
            if (contact != null) {
                client.setSelectedContact(contact, text, channelUser)
                if (showChat) {
                    MainActivity.openHistoryScreen(contact.id)
                }
            } else {
                if (receivedEmergencies.isEmpty()) {
                    client.setSelectedContact(null, null, null)
                }
            }
        }
        // Runs even in the shift-button branch, and then wasConnected and pendingButton are reset
        // for the next countdown.
        if (!wasConnected) {
            client.updateChannel(getConnectedContact(), true)
        }
        wasConnected = false
        pendingButton = null
    }

    // Received emergency functions

    /**
     * Adds an emergency received from another user.
     */

    fun receiveEmergency(contact: Contact, channelUser: ChannelUser, emergencyId: String, timestamp: Long) {
        synchronized(lock) {
            handleIncomingEmergency(contact, channelUser, emergencyId, timestamp)
        }
    }

    /** Removes a received emergency.  */

    private fun removeIncomingEmergency(contact: Contact, channelUser: ChannelUser, emergencyId: String, state: MessageItem.ConnectionState?) {
        // The probe carries no display name or timestamp, and findMatchingItem decides what counts
        // as a match. With no match, nothing is recorded.
        val entry = receivedEmergencies.findMatchingItem(EmergencyEntry(contact, channelUser, emergencyId, null, null))
        if (entry == null) {
            return
        }
        AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Removing emergency from $entry")
        receivedEmergencies.remove(entry)
        // Remembered so a repeated remote start for this emergency is ignored. The caller holds
        // the lock.
        if (endedEmergencies.findMatchingItem(entry) == null) {
            endedEmergencies.addItem(entry)
        }
        val displayName = HistoryManager.getDirectory()
        val timestamp = Clock.getBaseTime()
        val hm = client.getHistoryManager()
        // Writes the end to history and messages, then notifies listeners with the ids.
        hm?.addEmergencyEnd(contact, channelUser, emergencyId, displayName, timestamp, state)
        client.getMessages().addReasonEvent(contact, timestamp, channelUser, emergencyId, displayName, state)
        client.postEvent(EmergencyIdEvent(contact, channelUser, emergencyId))
    }

    // Processing received commands

    /** Handles the "start an emergency" remote command.  */

    fun handleRemoteStart(json: JSONObject, contact: Contact?, channelUser: ChannelUser?): String {
        // Returns a JSON reply. Senders that are not channels, a client that is not ready and a
        // missing user all get "disabled".
        if (contact !is ChannelWithSettings || !isClientReady() || channelUser == null) {
            return PacketBuilder.buildErrorJson("disabled")
        }
        // org.json's optString returns an empty string when the key is missing, which the next
        // check rejects as "invalid".
        val id = json.optString("emergency_id")
        if (ImageUtils.isEmpty(id)) {
            return PacketBuilder.buildErrorJson("invalid")
        }
        // Stamped with the local clock at receipt.
        receiveEmergency(contact, channelUser, id, Clock.getBaseTime())
        return "{\"status\":\"success\"}"
    }

    /**
     * Handles the "end an emergency" remote command.
     * @param json A JSON message.
     * @param contact The originator of this command.
     * @return A response.
     */

    fun handleRemoteEnd(json: JSONObject, contact: Contact?, channelUser: ChannelUser?): String {
        if (contact !is ChannelWithSettings || !isClientReady() || channelUser == null) {
            return PacketBuilder.buildErrorJson("disabled")
        }
        val id = json.optString("emergency_id")
        if (ImageUtils.isEmpty(id)) {
            return PacketBuilder.buildErrorJson("invalid")
        }
        // Only the reason "disconnect" maps to DISCONNECT; any other reason, or none, records no
        // state.
        val connectionState = if ("disconnect" == json.optString("reason")) MessageItem.ConnectionState.DISCONNECT else null
        synchronized(lock) {
            removeIncomingEmergency(contact, channelUser, id, connectionState)
        }
        return "{\"status\":\"success\"}"
    }

    /**
     * Goes through cancelHardwarePress, so an armed press is disarmed here and false is returned
     * in that case.
     */
    fun isHardwarePressPending(): Boolean {
        return !cancelHardwarePress()
    }

    /**
     * Handles hardware button presses that begin emergency mode activation.
     */

    fun onHardwarePress(button: ButtonSource) {
        // These early checks run outside the lock; a press is ignored while the roster reports it
        // can reconnect.
        val contact = getConnectedContact() ?: return
        if (contact.isEmergencyDisabled()) {
            return
        }
        val roster = AppGlobals.getRoster()
        if (roster != null && roster.canReconnect(true)) {
            return
        }
        // Schedule a timer that will start handling button presses in a moment.
        val ms = ImageUtils.clamp((AppGlobals.getConfig().getEmergencyButtonHardwarePressDuration().value as Number).toInt(), 10, Int.MAX_VALUE)
        synchronized(lock) {
            if (canTriggerHardwarePress(button)) {
                // A second press while a timer is armed is ignored, so holding or repeating a
                // button arms one timer only.
                if (hardwarePressTimer != -1L) {
                    return
                }
                hardwarePressTimer = TimerManager.getInstance().scheduleTask(ms.toLong(), 0L, object : Session.Listener {
                    override fun onTimerDone(timerId: Long) {
                        synchronized(lock) {
                            // A timer that was cancelled or replaced no longer matches the stored
                            // id and is dropped.
                            if (timerId == hardwarePressTimer) {
                                hardwarePressTimer = -1
                                // Checked again because sign-in, a countdown or activation may
                                // have changed during the delay.
                                if (!canTriggerHardwarePress(button)) {
                                    return
                                }
                                // The press is parked, and event type 1 starts the countdown once
                                // sign-in completes.
                                if (button.startsShift && !client.isSignedIn && !client.isConnectedToServer()) {
                                    pendingPress = button
                                    client.signInWith(client.getCurrentAccount(), SignInContext())
                                } else {
                                    startCountdown(button)
                                    client.postEvent(ButtonEvent(button))
                                }
                            }
                        }
                    }
                }, "hardware emergency press")
            }
        }
    }

    /**
     * The caller holds the lock. Emergencies from any channel other than the configured one are
     * ignored.
     */
    private fun handleIncomingEmergency(contact: Contact, channelUser: ChannelUser, emergencyId: String, timestamp: Long) {
        if (!contact.isSameContact(getConnectedContact())) {
            return
        }

        val displayName = HistoryManager.getDirectory()
        val entry = EmergencyEntry(contact, channelUser, emergencyId, displayName, timestamp)
        // An emergency that was already ended is not reopened by a late or repeated start.
        if (endedEmergencies.findMatchingItem(entry) != null) {
            AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Ignoring previously ended emergency $entry")
            return
        }

        // For a duplicate, the entry's label is used to look up its history item. A duplicate
        // whose history item cannot be found is dropped.
        val existing = receivedEmergencies.findMatchingItem(entry)
        if (existing != null) {
            val hm = client.getHistoryManager()
            val item = hm?.findItemById(existing.label)
            if (item == null) {
                return
            }
            // If the repeat carries an earlier time, the start is moved back. For example, a
            // stored item at 1000 and a repeat at 900 give an entry and a new history start at
            // 899.
            if (item.timestamp > timestamp) {
                existing.timestamp = timestamp - 1
                existing.label = displayName
                val hm = client.getHistoryManager()
                hm?.updateMessage(item)
                val hm2 = client.getHistoryManager()
                hm2?.addEmergencyStart(contact, channelUser, emergencyId, displayName, timestamp - 1)
            }
            return
        }

        AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Adding emergency from $entry")
        receivedEmergencies.addItem(entry)
        val hm = client.getHistoryManager()
        // The history start is written once per emergency id, even after a list reset.
        if (hm?.findEmergencyItem(-1, emergencyId) == null) {
            val hm2 = client.getHistoryManager()
            hm2?.addEmergencyStart(contact, channelUser, emergencyId, displayName, timestamp)
            client.getMessages().addEmergencyAuthor(contact, timestamp, channelUser, emergencyId, displayName)
        }
        // The talk screen is not switched away from the user's own countdown or emergency.
        if (!countingDown && !active) {
            MainActivity.openTalkScreen(contact.id, null, null, ContentKind.Emergency)
        }
        // The incoming sound is started on the timer thread rather than under the lock.
        TimerManager.getInstance().execute(object : Session.Action {
            override fun run() {
                client.getActionSink()?.notifyIncoming(null)
            }
        }, "incoming emergency")
        client.postEvent(EmergencyUserEvent(contact, channelUser, emergencyId))
    }

    /** Removes received emergencies that are no longer active.  */

    fun removeStaleEmergencies(ids: ArrayList<String?>) {
        synchronized(lock) {
            // Runs backwards because removeIncomingEmergency deletes from this list during the
            // loop. For example, with ids ["a"] and entries a and b, only b is removed.
            for (i in receivedEmergencies.indices.reversed()) {
                val entry = receivedEmergencies[i]
                if (!ids.contains(entry.emergencyId)) {
                    removeIncomingEmergency(entry.contact, entry.channelUser, entry.emergencyId, null)
                }
            }
        }
    }

    /** True if an emergency was received from the specified contact.  */

    fun hasEmergencyFrom(contact: Contact?): Boolean {
        if (contact == null) {
            return false
        }
        synchronized(lock) {
            for (entry in receivedEmergencies) {
                if (entry.contact.isSameContact(contact)) {
                    return true
                }
            }
            return false
        }
    }

    // Miscellaneous

    override fun onEvent(event: Event) {
        when (event.getType2()) {
            1 -> {
                synchronized(lock) {
                    // Type 1 resumes a press parked for sign-in and turns it into a countdown.
                    val press = pendingPress ?: return
                    pendingPress = null
                    startCountdown(press)
                    client.postEvent(ButtonEvent(press))
                }
            }

            2 -> {
                synchronized(lock) {
                    pendingPress = null
                }
            }

            7 -> {
                synchronized(lock) {
                    // Type 7 resets everything when the user is signed out or the channel is not
                    // connected. While connected, it resets only if the active emergency's channel
                    // differs from the configured one.
                    if (client.isSignedIn && isConnected()) {
                        val c = emergencyContact
                        if (c != null && c != getConnectedContact()) {
                            reset()
                        }
                    } else {
                        reset()
                    }
                }
            }

            25 -> {
                val ts = client.getTalkState()
                val transmission = ts.getOutgoingMessage()
                // With no outgoing message, any transmission timer is dropped.
                if (transmission == null) {
                    synchronized(lock) {
                        if (transmissionTimerId != -1L) {
                            cancelTransmissionTimer()
                        }
                    }
                    return
                }
                // The timer is started only once per transmission, after an emergency-mode message
                // reports ready.
                if (transmission.getMode() != ButtonSourceType.Emergency || !transmission.isReady()) {
                    return
                }
                synchronized(lock) {
                    if (transmissionTimerId != -1L) {
                        return
                    }
                    transmissionTimerId = TimerManager.getInstance().scheduleTask(10000L, 0L, this, "emergency transmission")
                }
            }

            158 -> {
                // When signed in on a connected channel, the active emergencies are fetched and
                // handed to ActiveEmergencyLoader along with the current channel name.
                if (client.isSignedIn && isConnected()) {
                    val c = getConnectedContact()
                    if (c != null) {
                        val channel = client.getChannelName()
                        val request = EmergenciesRequest(client, c)
                        request.execute(TimerManager.getInstance().getState(), ActiveEmergencyLoader(request, channel, this))
                    }
                }
            }

            // Types 22 and 23 reset everything.
            22, 23 -> {
                synchronized(lock) {
                    reset()
                }
            }
        }
    }

    /**
     * The caller holds the lock. It does nothing if a countdown is already running or no channel
     * is found.
     */
    private fun startCountdown(button: ButtonSource) {
        if (countingDown) {
            return
        }
        val c = getConnectedContact()
        if (c == null) {
            return
        }
        AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Starting emergency countdown")
        countingDown = true
        // Read once per countdown; a settings change mid-countdown has no effect.
        silentMode = AppGlobals.getConfig().getEmergencyButtonRequireConfirmation().value as Boolean
        pendingButton = button
        // Captured before the connect request below, so finishAlert can tell whether it made the
        // connection itself.
        wasConnected = isConnected()
        if (!isConnected()) {
            client.postSetChannelFlag(c.name, true)
        }
        // On the timer thread, this asks the action sink to start the countdown sound. If there is
        // no sink or it declines, the ticks are scheduled right away; otherwise onStop schedules
        // them when the sound ends.
        val event = object : Session.Action {
            override fun run() {
                gate.clearSync()
                val actionSink = client.getActionSink()
                if (actionSink == null || !actionSink.tryStart(gate, this@EmergencyManager)) {
                    // Checked again because the countdown may have stopped before this action ran.
                    synchronized(lock) {
                        if (countingDown) {
                            scheduleCountdownTick()
                        }
                    }
                }
            }
        }
        TimerManager.getInstance().execute(event, "emergency start")
    }

    private fun cancelLocationRequest() {
        locationRequest?.cancelFix()
        locationRequest = null
    }

    private fun scheduleCountdownTick() {
        // Stores the new id that onTimerTick and onTimerDone match against; 5000 and 1000 are
        // passed in milliseconds.
        countdownTimerId = TimerManager.getInstance().scheduleTask(5000L, 1000L, this, "emergency countdown")
    }

    private fun cancelTransmissionTimer() {
        TimerManager.getInstance().isPending(transmissionTimerId)
        transmissionTimerId = -1
    }

    /** Returns true if emergency mode or the countdown is active for the specified channel.  */

    fun isEmergencyActiveFor(contact: ChannelWithSettings?): Boolean {
        // False for any channel other than the configured one, including null.
        if (contact?.isSameContact(getConnectedContact()) != true) {
            return false
        }
        synchronized(lock) {
            return active || countingDown
        }
    }

    private fun clearPendingCommand(command: EmergencySession?) {
        pendingCommand = null
    }

    /**
     * Runs when the start command succeeds, under locationLock rather than the main lock.
     */
    private fun sendAlert(manager: EmergencyManager) {
        synchronized(manager.locationLock) {
            val c = manager.getConnectedContact()
            if (c == null) {
                return
            }
            // Send the location
            var sendLocation = true
            // Runtime location permission is checked only on API 21 and later; coarse or fine
            // permission is enough.
            if (Build.VERSION.SDK_INT >= 21) {
                if (!Permissions.hasCoarseLocationPermission()
                    && !Permissions.hasFineLocationPermission()) {
                    AppGlobals.getCoreSettings().logWarning("(EMERGENCY) Not sending the location (no location permission)")
                    sendLocation = false
                }
            }
            // Both the global send-location setting and the channel's own check must allow it.
            if (sendLocation && (!(AppGlobals.getConfig().getEnableSendLocation().value as Boolean) || !SeldezoActivity.canSendLocation(c, null, null, false))) {
                AppGlobals.getCoreSettings().logWarning("(EMERGENCY) Not sending the location (not permitted)")
                sendLocation = false
            }
            if (sendLocation) {
                AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Requesting the location")
                // Times out after 20 seconds; the results arrive in onLocationResolved, onError or
                // onRequestStarted.
                val provider = LocationProvider(c, manager, 20000L)
                manager.locationRequest = provider
                provider.startFix(true)
            }
            // Send the alert
            AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Sending the alert")
            // The alert and the voice message go out without waiting for the location fix.
            manager.ui.sendAlert(c, manager.emergencyId, manager.pendingButton)
            AppGlobals.getCoreSettings().logInfo("(EMERGENCY) Starting a voice message")
            manager.client.sendEmergency(manager.emergencyId)
        }
    }

    fun consumeSilentAlert(): Boolean {
        synchronized(lock) {
            // Reading also clears the flag, so true is returned at most once per activation.
            val result = silentAlert
            silentAlert = false
            return result
        }
    }
}
