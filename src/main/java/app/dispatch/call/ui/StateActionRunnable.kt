/*
 * Submitted to a background executor, forwarding one DispatchCallState to the matching ActionSink
 * callback, one branch per state.
 */
package app.dispatch.call.ui

import com.seldezo.core.ActionSink

internal class StateActionRunnable(private val state: DispatchCallState, private val callHandler: ActionSink) : Runnable {
    override fun run() {
        when (state) {
            DispatchCallState.RECEIVED -> callHandler.onCallStarted()
            DispatchCallState.ENDED -> callHandler.onCallEnded()
            DispatchCallState.ACCEPTED -> callHandler.onCallUpdated()
            DispatchCallState.ERROR -> callHandler.onCallError()
        }
    }
}
