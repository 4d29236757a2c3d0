/*
 * Turns dispatch server JSON into DispatchCall objects for a channel. parseCall builds full calls
 * with messages for updateCall and loadCalls. endCall and takeCall find the call by id in the
 * channel state and return a fresh object without editing the list, and takeCall may return null.
 * loadCalls and handleCallStarted replace the list's contents and pick the current call.
 */
package app.dispatch

import app.roster.ChannelWithSettings
import chat.messages.Message
import chat.messages.MessageFactory
import com.seldezo.core.LogWriter
import org.json.JSONArray
import org.json.JSONObject

class DispatchCallTracker(
    private val messageParser: MessageFactory<out Message>?,
    private val logger: LogWriter?
) {
    /**
     * Missing fields fall back to the optLong and optString defaults, 0 and empty string, and the
     * display name comes from the last message's author_full_name.
     */
    private fun parseCall(callJson: JSONObject, dispatchChannel: DispatchChannel): DispatchCall {
        val id = callJson.optLong("id")
        val user = callJson.optString("user")
        val dispatcher = callJson.optString("dispatcher")
        val messagesArray = callJson.optJSONArray("messages")
        val lastMessage = messagesArray?.let { array ->
            array.getJSONObject((array.length().takeIf { it != 0 } ?: return@let null) - 1)
        }
        val lastUser = lastMessage?.optString("author_full_name")
        // Status text is uppercased before lookup, so "active" maps to ACTIVE; a missing or
        // unrecognised value makes valueOf throw and yields UNKNOWN.
        val status = try {
            CallStatus.valueOf(callJson.optString("status").uppercase())
        } catch (e: IllegalArgumentException) {
            CallStatus.UNKNOWN
        }
        // With no messages array the range 0 until -1 is empty; otherwise only indices holding an
        // object that the parser turns into a message are kept, so a null parser keeps none.
        return DispatchCall(
            id, status, user, dispatcher, lastUser,
            (0 until (messagesArray?.length() ?: -1)).mapNotNull { index ->
                messagesArray?.optJSONObject(index)?.let { messageJson ->
                    messageParser?.create(messageJson, dispatchChannel, null, false)
                }
            }
        )
    }

    fun endCall(endedJson: JSONObject, channel: DispatchChannel): DispatchCall? {
        val callId = endedJson.optLong("id", -1)
        val reason = endedJson.optString("reason")
        // Only the exact reason "disconnect" gives DISCONNECTED; any other text, including none,
        // gives ENDED.
        val status = if (reason == "disconnect") CallStatus.DISCONNECTED else CallStatus.ENDED
        val call =
            channel.state?.find {
                it.id == callId
            }
        val endedCall: DispatchCall = when {
            call != null -> {
                logger?.logWarning("(DISPATCH) Call with id $callId ended with reason: $reason")
                // The copy carries over takenTime and endedTime, then markEnded overwrites
                // endedTime with the current clock.
                DispatchCall(call).apply {
                    markEnded()
                    endReason = reason
                    this.status = status
                }
            }
            else -> {
                logger?.logWarning("(DISPATCH) Unknown call with id $callId ended with reason: $reason")
                DispatchCall(callId, status, "", "").apply{ endReason = reason }
            }
        }
        return endedCall
    }

    fun takeCall(takenJson: JSONObject, channel: DispatchChannel): DispatchCall? {
        val callId = takenJson.optLong("id", -1)
        val dispatcher = takenJson.optString("dispatcher") ?: ""
        val call = channel.state?.find {
            it.id == callId
        }
        return when {
            // This is checked first because a lookup miss gives a null status, so only a known
            // active call is rejected with null; unknown ids fall through to else.
            call?.status == CallStatus.ACTIVE -> {
                logger?.logWarning("(DISPATCH) Already active call with id $callId taken")
                null
            }
            call != null -> {
                logger?.logWarning("(DISPATCH) Existing call with id $callId taken")
                // The new object keeps the known user and display name but no messages, and
                // takenTime stays -1 because markTaken is not called.
                DispatchCall(callId, CallStatus.ACTIVE, call.user, dispatcher, call.userDisplayName)
            }
            else -> {
                val user = takenJson.optString("user") ?: ""
                logger?.logWarning("(DISPATCH) Unknown call with id $callId taken")
                DispatchCall(callId, CallStatus.ACTIVE, user, dispatcher)
            }
        }
    }

    fun updateCall(updateJson: JSONObject, channel: DispatchChannel): DispatchCall? {
        val callJson = updateJson.optJSONObject("call") ?: return null
        return parseCall(callJson, channel).also { call ->
            logger?.logWarning("(DISPATCH) call updated to $call")
        }
    }


    fun loadCalls(dispatch: DispatchChannel, callsJson: JSONArray?) {
        if (callsJson == null) {
            return
        }
        val calls = ArrayList<DispatchCall>()
        for (index in 0 until callsJson.length()) {
            val callJson = callsJson.getJSONObject(index)
            calls.add(parseCall(callJson, dispatch))
        }
        dispatch.state?.let { callList ->
            callList.replaceCalls(calls)
            // The first parsed call becomes current only when the list is inactive and has no
            // active call, so an existing selection survives a reload.
            if (!callList.isActive() && calls.isNotEmpty() && callList.findActiveCall() == null) {
                callList.setActiveCallId(calls.first().id)
            }
            logger?.logWarning("(DISPATCH) Got updated dispatch calls from the server, current call is ${callList.findActiveCall()?.status}")
        }
    }

    /**
     * Updates the state of a dispatch channel when a message associated with a call is sent.
     * If the call id is not the current call's, a new pending call replaces the channel's calls
     * and becomes the current one, else the message is only logged.
     */
    fun handleCallStarted(dispatch: DispatchChannel, response: JSONObject) {
        // A missing call_id reads as -1 and changes nothing.
        val callId = response.optLong("call_id", -1)
        if (callId == -1L) {
            return
        }

        val calls = (dispatch as ChannelWithSettings).state
        val activeCallId = calls?.findActiveCall()?.id
        if (activeCallId == callId) {
            logger?.logWarning("(DISPATCH) Additional message sent for call with Id $callId")
        }
        else {
            logger?.logWarning("(DISPATCH) call started with Id $callId")
            val call = DispatchCall(callId, CallStatus.PENDING, "", "")
            // Replacement drops every other call; the current id is set afterwards so it names the
            // one remaining entry.
            calls?.replaceCalls(listOf(call))
            calls?.setActiveCallId(call.id)
        }
    }
}
