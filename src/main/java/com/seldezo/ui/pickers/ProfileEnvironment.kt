package com.seldezo.ui.pickers

import com.seldezo.client.accounts.BaseAccount
import app.cache.MessageSender
import contact.ContactStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.clientstatus.ResetAction
import com.seldezo.client.core.session.SessionContext
import com.seldezo.core.EventHub

/**
 * Everything ProfileSaverImpl uses, gathered behind one interface. It extends SessionContext,
 * which supplies the isMuted, isQueueIdle and commandQueueRunner that the saver reads.
 */
interface ProfileEnvironment : SessionContext {
    /**
     * Gets the profile update factory.
     */
    val profileUpdateFactory: ProfileUpdateFactory

    /**
     * Gets the small image cache.
     */
    val smallImageCache: MessageSender

    /**
     * Gets the analytics.
     */
    val analytics: Analytics

    /**
     * Gets the profile feed.
     */
    val profileFeed: ResetAction

    /**
     * Gets the roster
     */
    val contactList: ContactStore

    /**
     * Get our account
     */
    val account: BaseAccount

    /**
     * Gets the profile session
     */
    val profileSession: EventHub

    /**
     * Gets the large image cache.
     */
    val largeImageCache: MessageSender

    /**
     * Gets a value indicating whether the device is connected to server.
     */
    val isConnected: Boolean
}
