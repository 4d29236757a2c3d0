/*
 * Dispatch call operations on a channel; taking and starting a call report back through an
 * onComplete callback whose CallTakeResult argument is nullable.
 */
package app.dispatch

interface DispatchCallActions {

    fun takeCall(
        channel: DispatchChannel,
        call: DispatchCall,
        onComplete: (CallTakeResult?) -> Unit
    )

    fun endCall(
        channel: DispatchChannel,
        call: DispatchCall,
        reason: String,
    )

    fun startCall(
        channel: DispatchChannel,
        username: String,
        displayName: String?,
        onComplete: (CallTakeResult?) -> Unit
    )

    fun resetCalls(
        channel: DispatchChannel,
    )

}
