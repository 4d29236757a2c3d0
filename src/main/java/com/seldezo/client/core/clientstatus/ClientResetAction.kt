/*
 * Resets the client by reconnecting it silently once the client is ready.
 */
package com.seldezo.client.core.clientstatus

import com.seldezo.client.core.ClientCore

internal class ClientResetAction(private val client: ClientCore) : ResetAction {

    override fun reset() {
        client.runWhenReady { client.reconnectSilently() }
    }
}
