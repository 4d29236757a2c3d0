package app.dispatch

/**
 * Runs 2000 ms after a call_ended command. It removes the call from the channel state and notifies
 * the environment only if the call was still there.
 */
class DelayedCallEnd(
    private val conversation: DispatchChannel,
    private val callState: DispatchCall,
    private val plugin: CallDispatchPlugin
) : Runnable {

    override fun run() {
        // A channel without state has no calls, so nothing happens.
        val state = conversation.state ?: return

        // Remove the call from the list if it is there
        if (state.removeCall(callState.id)) {
            plugin.environment.onChannel(conversation)
        }
    }
}
