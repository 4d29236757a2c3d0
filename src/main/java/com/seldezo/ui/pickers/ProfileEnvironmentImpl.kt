package com.seldezo.ui.pickers

import com.seldezo.client.accounts.BaseAccount
import app.cache.MessageSender
import contact.ContactStore
import app.device.TaskExecutor
import com.seldezo.client.core.getAnalytics
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.clientstatus.ClientResetAction
import com.seldezo.client.core.clientstatus.ResetAction
import com.seldezo.client.core.session.SessionContext
import com.seldezo.client.core.session.TransmitterFactory
import com.seldezo.core.EventHub

/**
 * Profile environment implementation.
 *
 * @param sessionEnvironment
 * The session environment that session members are delegated to.
 * @param client
 * The client.
 */
class ProfileEnvironmentImpl(
    private val sessionEnvironment: SessionContext,
    private val client: ClientCore
) :
    ProfileEnvironment {
    /**
     * Gets the profile feed.
     */
    override val profileFeed: ResetAction = ClientResetAction(client)

    /**
     * Gets the profile session
     */
    override val profileSession: EventHub =
        client

    /**
     * Gets the profile update factory.
     */
    override val profileUpdateFactory: ProfileUpdateFactory = ProfileUpdateFactoryImpl(client)

    /**
     * Gets the connection transmitter.
     */
    override val transmitterFactory: TransmitterFactory?
        get() = sessionEnvironment.transmitterFactory

    /**
     * Get our account
     */
    override val account: BaseAccount
        get() = client.account

    /**
     * Gets a value indicating whether the client is muted.
     */
    override val isMuted: Boolean
        get() = sessionEnvironment.isMuted

    /**
     * Gets a value indicating whether the command queue is idle.
     */
    override val isQueueIdle: Boolean
        get() = sessionEnvironment.isQueueIdle

    /**
     * Gets a value indicating whether this connection is active.
     */
    override val isActive: Boolean
        get() = sessionEnvironment.isActive

    /**
     * Gets a value indicating whether this connection is busy.
     */
    override val isBusy: Boolean
        get() = sessionEnvironment.isBusy

    /**
     * Gets a value indicating whether this connection is online.
     */
    override val isOnline: Boolean
        get() = sessionEnvironment.isOnline

    /**
     * Gets a value indicating whether the client is signed in.
     */
    override val isSignedIn: Boolean
        get() = sessionEnvironment.isSignedIn

    /**
     * Gets a value indicating whether the client is unrestricted in functionality.
     */
    override val isUnrestricted: Boolean
        get() = sessionEnvironment.isUnrestricted

    /**
     * Gets a value indicating whether the session is ready.
     */
    override val isConnectedToServer: Boolean
        get() = sessionEnvironment.isConnectedToServer

    /**
     * Gets a value indicating whether the device is connected to server.
     */
    override val isConnected: Boolean
        get() = sessionEnvironment.isOnline

    /**
     * The session members are read from sessionEnvironment and the client members from client on
     * every access. profileFeed, profileSession and profileUpdateFactory are fixed at
     * construction. isConnected reads the session's isOnline.
     */
    override val userName: String?
        get() = sessionEnvironment.userName

    /**
     * Gets the command queue runner.
     */
    override val commandQueueRunner: TaskExecutor
        get() = sessionEnvironment.commandQueueRunner

    /**
     * sessionHost comes from the session environment, while profileSession is the client itself.
     * ProfileSaverImpl posts StatusFilter only to profileSession.
     */
    override val sessionHost: EventHub
        get() = sessionEnvironment.sessionHost

    /**
     * Gets the roster
     */
    override val contactList: ContactStore
        get() = client.contactList

    /**
     * Gets the small image cache.
     */
    override val smallImageCache: MessageSender
        get() = client.presenceState

    /**
     * Gets the analytics.
     */
    override val analytics: Analytics
        get() = getAnalytics()

    /**
     * Gets the large image cache.
     */
    override val largeImageCache: MessageSender
        get() = client.pictureCache
}
