/*
 * Forwards status changes to the client; with no client given, nothing happens.
 */
package com.seldezo.client.core.clientstatus

import com.seldezo.client.core.ClientCore

internal class ClientStatusListener(private val client: ClientCore?) : StatusListener {

    /**
     * Queues two separate ready tasks: changeStatus with false as its last argument, then
     * refreshConnection(false).
     */
    override fun onStatusChanged(status: Int, solo: Boolean) {
        client?.runWhenReady {
            client.changeStatus(status, solo, false)
        }
        client?.runWhenReady {
            client.refreshConnection(false)
        }
    }
}
