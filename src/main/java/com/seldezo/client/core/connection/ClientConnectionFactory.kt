/*
 * Builds connection workers for the client as new SubscribeTask instances.
 */
package com.seldezo.client.core.connection

import app.expiry.Worker
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.SubscribeTask
import com.seldezo.platform.LocalAddressProvider

internal class ClientConnectionFactory(private val client: ClientCore) : ConnectionFactory {

    /**
     * Each call reads the client's username and host and fetches local addresses again, so every
     * worker gets the addresses of that moment.
     */
    override fun createConnection(enableOffline: Boolean, useServerKick: Boolean): Worker? =
        SubscribeTask(
            client,
            client.ownUsername,
            client.host,
            LocalAddressProvider.getLocalAddresses(),
            enableOffline,
            useServerKick
        )
}
