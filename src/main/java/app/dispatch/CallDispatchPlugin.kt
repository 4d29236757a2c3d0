package app.dispatch

import android.content.Intent
import app.account.HistoryEntry
import contact.Contact
import f.i.k.analytics.CallAnalytics
import app.dispatch.call.ui.DispatchCallState
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.OutgoingMessage
import chat.messages.VoiceInEnd
import chat.messages.VoiceOutEnd
import chat.messages.VoiceOutStart
import com.seldezo.core.ActionSink
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInTransmissionListener
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONObject

/**
 * Keeps the channels whose state is non-null. It applies call commands to them, links outgoing
 * voice and text messages to the active call, and logs call-end analytics.
 */
class CallDispatchPlugin(
    internal val environment: CallEnvironment
) : PlugIn, PlugInTransmissionListener {

    /** Dispatch channels that are currently tracked. */
    private val dispatchCalls = ArrayList<DispatchChannel>()

    /** Subscription to call changes of the tracked channels. */
    private var refreshSubscription: Disposable? = null

    /** Reloads the calls of every tracked channel while one of them has an active call. */
    private val callTimer = CallTimer()

    /** Links the message to the channel's active call. */
    override fun onMessageReceived(message: OutgoingMessage) {
        handleCallStart(message.contact, message.historyItem)
    }

    /** Unused PlugInTransmissionListener methods. */
    override fun onSessionEnd(end: VoiceInEnd) {}
    override fun onStreamEnd(end: VoiceOutEnd) {}
    override fun onMessageSent(message: ContactMessage) {}

    /** Monitor the start of a voice send so we can connect the call and message. */
    override fun onStreamStart(start: VoiceOutStart) {
        handleCallStart(start.contact, start.historyItem)
    }

    /** Links messages that reference a call to that call. */
    override fun onTextMessage(message: Message) {
        // -1 means the message references no call; otherwise endMs is compared with call ids.
        if (message.endMs == -1L) return
        val state = (message.contact as? DispatchChannel)?.state ?: return
        // Messages for inactive channels are dropped, and no id reference is stored for them.
        if (!state.isActive()) return
        val dispatchCall = state.findFirst { call -> call.id == message.endMs }
        if (dispatchCall == null) {
            // Received a add id ref message before associated call message
            state.addIdRef(message.endMs)
        } else {
            dispatchCall.addMessage(message.flags)
        }
    }

    /** Unused PlugIn methods. */
    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        onComplete()
    }

    override fun stop() {
    }

    override fun createIntent(): Intent? {
        return super.createIntent()
    }

    fun releaseChannels(isExiting: Boolean) {
        synchronized(dispatchCalls) {
            refreshSubscription?.dispose()
            refreshSubscription = null
            // Each channel with an active call logs its end as EXIT or SIGN_OUT. All channels are
            // then dropped from tracking.
            dispatchCalls.forEach { channel ->
                val state = channel.state
                val call = state?.findActiveCall()
                if (state?.isActive() != true || call == null) {
                    return@forEach
                }

                environment.getChannelInfo(channel.name)?.logCallEnded(call,
                    if (isExiting) {
                        CallAnalytics.AnalyticsMethod.EXIT
                    } else {
                        CallAnalytics.AnalyticsMethod.SIGN_OUT
                    }
                )
            }

            dispatchCalls.clear()
        }
    }

    internal fun handleCommand(command: String, json: JSONObject, contact: Contact?) {
        // Contacts that are not DispatchChannel are ignored.
        val dispatchChannel = contact as? DispatchChannel ?: return
        // A new tracker is built for every command, so no handler state carries over between
        // commands.
        val handler = DispatchCallTracker(environment.getMessageFactory(), environment.getLogWriter())
        val action = when (command) {
            "call_update" -> handler.updateCall(json, dispatchChannel)
            "call_taken" -> handler.takeCall(json, dispatchChannel)
            "call_ended" -> {
                val dispatchCall = handler.endCall(json, dispatchChannel) ?: return
                // The ended call is applied at once, but its removal is delayed by DelayedCallEnd,
                // so it stays in the channel state for 2000 ms.
                environment.getExecutor()?.postDelayed(DelayedCallEnd(
                    dispatchChannel, dispatchCall, this@CallDispatchPlugin), 2000)
                dispatchCall
            }
            else -> null
        } ?: return

        // Adds the call to the active channel, or updates the existing call in the channel.
        val state = dispatchChannel.state
        // Null when the channel has no state. onChannel is still called, but nothing is posted to
        // the sink.
        val stateValue = state?.updateCall(action)
        environment.onChannel(dispatchChannel)

        // Dispatch state changes out to the action sink
        val sink = environment.getActionSink() ?: return
        if (stateValue != null) {
            // Sink callbacks run later on the scheduler, not inside this call.
            environment.getExecutor()
                ?.post(CallStateRunnable(stateValue, sink, dispatchChannel, this, action))
        }
    }

    internal fun refreshChannels() {
        // Get the list of dispatch channels from contacts
        val updatedDispatchChannels = ArrayList<DispatchChannel>()
        // The list is rebuilt from scratch; only contacts that are DispatchChannel with non-null state
        // are kept.
        environment.getContactStore()?.forEachContact { contact ->
            val dispatch = contact as? DispatchChannel
            if (dispatch?.state != null) {
                updatedDispatchChannels.add(dispatch)
            }
        }

        synchronized(dispatchCalls) {
            environment.getLogWriter()?.logWarning("(DISPATCH) Updated dispatch channels, there are ${
                updatedDispatchChannels.size} dispatch channels")

            // The old subscription is disposed before the list is replaced, so each state is
            // subscribed once.
            refreshSubscription?.dispose()
            dispatchCalls.forEach { channel ->
                val state = channel.state
                val call = state?.findActiveCall()
                if (state?.isActive() != true || call == null) {
                    return@forEach
                }

                // Channels still present keep their call. Only a channel that disappeared with an
                // active call logs UNSUBSCRIBE.
                if (updatedDispatchChannels.contains(channel)) return@forEach
                environment.getChannelInfo(channel.name)?.logCallEnded(call,
                    CallAnalytics.AnalyticsMethod.UNSUBSCRIBE
                )
            }

            dispatchCalls.clear()
            dispatchCalls.addAll(updatedDispatchChannels)

            // Entries were added only when their state was non-null.
            val states = dispatchCalls.map { dispatch -> dispatch.state!! }
            refreshSubscription = CompositeDisposable(states.map { state ->
                state.changes.subscribe { call ->
                    // This dispatch channel has an active call, start the call timer
                    if (state.isActive() && call.status == CallStatus.ACTIVE) {
                        callTimer.start()
                    }
                }
            })
        }
    }

    internal fun updateAllCalls() {
        environment.getLogWriter()?.logWarning("(DISPATCH) Updating dispatch calls for all channels")
        synchronized(dispatchCalls) {
            dispatchCalls.forEach {
                environment.getDispatcher()?.resetCalls(it)
            }
        }
    }

    /**
     * Started when a tracked channel's call becomes active; every minute it reloads all calls
     * (updateAllCalls), and stops once no tracked channel has an active call.
     */
    private inner class CallTimer : Runnable {
        private var running = false

        fun start() {
            synchronized(this) {
                if (running) return
                running = true
            }
            environment.getExecutor()?.postDelayed(this, 60000)
        }

        override fun run() {
            synchronized(this) { running = false }
            val active = synchronized(dispatchCalls) {
                dispatchCalls.any { it.state?.findActiveCall()?.status == CallStatus.ACTIVE }
            }
            if (active) {
                updateAllCalls()
                start()
            }
        }
    }

    /** Commands that reference dispatch calls. */
    companion object {

        /**
         * These match exactly the commands handleCommand acts on.
         */
        private val callCommands = arrayOf("call_update", "call_taken", "call_ended")

        internal fun isCallCommand(command: String): Boolean {
            return callCommands.contains(command)
        }
    }

    /**
     * The message's history item gets the active call's id in syncTime. Nothing happens without a
     * history item, a DispatchChannel, an active state or an active call.
     */
    private fun handleCallStart(contact: Contact?, historyItem: HistoryEntry?) {
        // Links an associated voice message to the active call.
        if (historyItem == null) return

        val dispatchChannel = contact as? DispatchChannel ?: return
        val state = dispatchChannel.state
        if (state?.isActive() != true) {
            return
        }

        // Return if there is no active call
        val call = state.findActiveCall() ?: return
        // Unlike text messages, which pass their flags, this passes null.
        call.addMessage(null)
        historyItem.setSyncTime(call.id)
    }

    /**
     * Turns the state returned by updateCall into the matching sink callback on the scheduler.
     */
    private class CallStateRunnable(
        private val state: DispatchCallState, private val sink: ActionSink,
        private val channel: DispatchChannel, private val plugin: CallDispatchPlugin,
        private val call: DispatchCall
    ) : Runnable {

        override fun run() {
            when (state) {
                DispatchCallState.RECEIVED -> sink.onCallStarted()
                DispatchCallState.ERROR -> sink.onCallError()
                DispatchCallState.ENDED -> {
                    val channelState = channel.state
                    if (channelState?.isActive() == true) {
                        val analyticsChannel = plugin.environment.getChannelInfo(channel.name)
                        val endReason = call.endReason
                        // A null or empty end reason is logged as DRIVER_ENDED; otherwise no
                        // method is passed.
                        if (endReason.isNullOrEmpty()) {
                            analyticsChannel?.logCallEnded(call, CallAnalytics.AnalyticsMethod.DRIVER_ENDED)
                        } else {
                            analyticsChannel?.logCallEnded(call, null)
                        }
                        plugin.environment.getCallListener()?.onCallAdded(channel, call)
                    }
                    // The sink is told in every case; only analytics and the listener depend on
                    // the channel being active.
                    sink.onCallEnded()
                }
                DispatchCallState.ACCEPTED -> {
                    val channelState = channel.state
                    if (channelState?.isActive() == true) {
                        plugin.environment.getCallListener()?.onCallUpdated(channel, call)
                    }
                    // The sink is told even when the channel is inactive and the listener is
                    // skipped.
                    sink.onCallUpdated()
                }
            }
        }
    }
}
