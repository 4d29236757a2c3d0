/*
 * Callbacks reporting that a channel's calls were added, updated or removed.
 */
package app.dispatch

interface CallListener {
    fun onCallAdded(channel: DispatchChannel, call: DispatchCall)
    fun onCallUpdated(channel: DispatchChannel, call: DispatchCall)
    fun onCallRemoved(channel: DispatchChannel, call: DispatchCall)
}
