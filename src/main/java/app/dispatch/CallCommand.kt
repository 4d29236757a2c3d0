/*
 * Builds the server requests for a dispatch channel and applies their replies. Each command
 * supplies an action name and parameters, and handleResponse takes the server's JSON reply.
 * Fetching calls loads the reply into the tracker and then starts the channel's download. Taking a
 * call stores the returned call in the channel state and reports the outcome through an optional
 * callback. Ending a call drops it from the channel state and notifies the action sink on a new
 * thread.
 */
package app.dispatch

import com.seldezo.core.ActionSink
import org.json.JSONObject

/**
 * Commands sent to the server for a dispatch channel.
 */
internal sealed interface CallCommand {

    val channel: DispatchChannel
    val params: Map<String, Any?>
    val action: String

    fun handleResponse(json: JSONObject)

    class GetCallsCommand(
        override val channel: DispatchChannel,
        private val processor: DispatchCallTracker,
        private val downloader: CallDownloader,
    ) : CallCommand {

        override val params: Map<String, Any?>
            get() = emptyMap()

        override val action: String = "get_calls"

        override fun handleResponse(json: JSONObject) {
            // The tracker is loaded from the reply before the download starts.
            processor.loadCalls(channel, json.optJSONArray("calls"))
            downloader.startDownload(channel)
        }
    }

    open class TakeCallCommand(
        override val channel: DispatchChannel,
        private val processor: DispatchCallTracker,
        id: Long,
        private val callback: ((CallTakeResult?) -> Unit)?,
    ) : CallCommand {

        /**
         * Built once at construction from the ID argument.
         */
        override val params: Map<String, Any?> = mapOf("id" to id)

        override val action: String = "take_call"

        override fun handleResponse(json: JSONObject) {
            // A missing error key gives an empty string, so the call counts as taken. An error of
            // "taken" maps to TAKEN and any other error maps to OTHER. On success the callback
            // receives null.
            val error = json.optString("error", "")
            if (!error.isNullOrEmpty()) {
                callback?.invoke(
                    when (error) {
                        "taken" -> CallTakeResult.TAKEN
                        else -> CallTakeResult.OTHER
                    }
                )
                return
            }
            // If the tracker returns no call, the method returns without setting the active ID or
            // invoking the callback.
            val call = processor.updateCall(json, channel) ?: return
            // The active ID is set before the call is pushed into the state.
            channel.state?.setActiveCallId(call.id)
            channel.state?.updateCall(call)
            callback?.invoke(null)
        }
    }

    /**
     * Passes -1 as the call ID.
     */
    class TakeCallByUserCommand(
        channel: DispatchChannel,
        processor: DispatchCallTracker,
        username: kotlin.String,
        callback: ((CallTakeResult?) -> Unit)?,
    ) : TakeCallCommand(channel, processor, -1, callback) {

        /**
         * Overrides the inherited params, so the request names a user instead of an ID.
         */
        override val params: Map<String, Any?> = mapOf("user" to username)
    }

    class EndCallCommand(
        override val channel: DispatchChannel,
        private val callId: Long,
        private val handler: ActionSink?,
        reason: String?,
    ) : CallCommand {

        override val params: Map<String, Any?> = mapOf("id" to callId, "reason" to reason)

        override val action: String = "end_call"

        override fun handleResponse(json: JSONObject) {
            channel.state?.removeCall(callId)
            // Runs the sink callback on its own thread rather than the thread that handled the
            // reply. If handler is null, the thread does nothing.
            Thread { handler?.onCallEnded() }.start()
        }
    }
}
