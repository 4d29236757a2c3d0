/*
 * Turns each dispatch action into a CallCommand, wraps it in a DispatchRequest for the client and
 * executes it after logging a warning. Every completion callback calls environment.onChannel,
 * which updates the notifier and sends the channel status. Take and start pass the caller's
 * onComplete into the command itself, so the caller's result comes from the command and not from
 * the execute callback.
 */
package com.seldezo.client.core.dispatch

import app.cache.ImageListener
import app.history.TaskQueue
import app.dispatch.CallTakeResult
import app.dispatch.DispatchCall
import app.dispatch.DispatchCallActions
import app.dispatch.CallCommand
import app.dispatch.DispatchCallTracker
import app.dispatch.DispatchChannel
import f.i.k.analytics.CallAnalytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.incoming.ImageProcessor
import com.seldezo.platform.AppGlobals

class ChannelDispatcher(private val client: ClientCore, private val environment: CallEnvironment) : DispatchCallActions {

    override fun endCall(channel: DispatchChannel, call: DispatchCall, reason: String) {
        val command = DispatchRequest(
            CallCommand.EndCallCommand(channel, call.id, environment.getAlerter(), null),
            client
        )
        // Logged as a warning so each dispatch network call shows at that level.
        AppGlobals.getLogger().logWarning("(DISPATCH) Performing network call to end dispatch call ${call.id} for $channel")
        // On completion the channel is refreshed first, then the listener records the removal,
        // then analytics logs the end.
        command.execute(null) {
            environment.onChannel(channel)
            environment.getCallListener().onCallRemoved(channel, call)
            // No analytics is logged when the channel name is null, since getChannelInfo returns
            // null for it.
            environment.getChannelInfo(channel.name)?.logCallEnded(call, CallAnalytics.AnalyticsMethod.TALK_SCREEN)
        }
    }

    override fun takeCall(channel: DispatchChannel, call: DispatchCall, onComplete: (CallTakeResult?) -> Unit) {
        // A new DispatchCallTracker is made for each request, from the environment's message
        // factory and log writer.
        val command = DispatchRequest(
            CallCommand.TakeCallCommand(channel, DispatchCallTracker(environment.getMessageFactory(), environment.getLogWriter()), call.id, onComplete),
            client
        )
        AppGlobals.getLogger().logWarning("(DISPATCH) Performing network call to accept dispatch call ${call.id} for $channel")
        command.execute(null) { environment.onChannel(channel) }
    }

    override fun resetCalls(channel: DispatchChannel) {
        // Requires a global image cache; the !! throws NullPointerException when there is none.
        val imageProcessor = ImageProcessor(AppGlobals.getRoster(), AppGlobals.getImageCache()!!, null, null, ImageListener.None)
        val parser = DispatchCallTracker(environment.getMessageFactory(), environment.getLogWriter())
        // The MessageDownloader is given the client's history and the shared TaskQueue instance.
        val request = CallCommand.GetCallsCommand(channel, parser, MessageDownloader(client.history, TaskQueue.getInstance(), imageProcessor))
        val command = DispatchRequest(
            request, client
        )
        AppGlobals.getLogger().logWarning("(DISPATCH) Performing network call to load dispatch calls for $channel")
        command.execute(null) { environment.onChannel(channel) }
    }

    override fun startCall(channel: DispatchChannel, recipient: String, recipientDisplayName: String?, onComplete: (CallTakeResult?) -> Unit) {
        if (recipient == null) return
        val command = DispatchRequest(CallCommand.TakeCallByUserCommand(
            channel,
            DispatchCallTracker(environment.getMessageFactory(), environment.getLogWriter()),
            recipient, onComplete
        ), client)
        AppGlobals.getLogger().logWarning("(DISPATCH) Performing network call to initiate dispatch call to $recipient in $channel")
        command.execute(null) { environment.onChannel(channel) }
    }
}
