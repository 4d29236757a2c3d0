/*
 * Receives changes to dispatch channels, plus a call to drop any state kept for them.
 */
package f.i.k.notify

import app.dispatch.DispatchChannel

interface ChannelObserver {
    fun onChannelChanged(channel: DispatchChannel)
    fun clear()
}
