/*
 * Presents the client's session state through SessionContext; each property reads the client or
 * app globals when asked, so nothing is cached.
 */
package com.seldezo.client.core.session

import app.device.TaskExecutor
import com.seldezo.client.core.ClientCore
import com.seldezo.core.EventHub
import com.seldezo.platform.AppGlobals

internal class ClientSessionContext(private val client: ClientCore) : SessionContext {

    override val sessionHost: EventHub
        get() = client

    override val userName: String?
        get() = client.channelName

    override val commandQueueRunner: TaskExecutor
        get() = client.commandQueueRunner

    /**
     * A new ClientTransmitterFactory, bound to this client, on each read.
     */
    override val transmitterFactory: TransmitterFactory?
        get() = ClientTransmitterFactory(client)

    override val isMuted: Boolean
        get() = client.isSignedIn

    override val isQueueIdle: Boolean
        get() = client.contacts.isReady

    override val isActive: Boolean
        get() = client.isCurrentUserAdmin

    override val isBusy: Boolean
        get() = client.isBusy

    override val isOnline: Boolean
        get() = client.isOnline

    override val isSignedIn: Boolean
        get() = client.isLoggedIn

    /**
     * True when the app-wide helper reports no restriction.
     */
    override val isUnrestricted: Boolean
        get() = !AppGlobals.lazyHelper.isRestricted

    override val isConnectedToServer: Boolean
        get() = client.isServerConnected
}
