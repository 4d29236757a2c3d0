/*
 * Supplies the overlay's environment by reading process-wide objects from AppGlobals on every
 * property access, so nothing is cached and each read reflects the current client. Properties
 * backed by the client object return null when no client is present, while the others return their
 * globals directly.
 */
package com.seldezo.ui.overlay

import com.seldezo.client.accounts.Account
import app.roster.ContactList
import app.session.ThemedViewFactory
import app.text2.Strings
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.MessageManager
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.EventHub
import com.seldezo.core.LogWriter
import com.seldezo.core.ViewFactory
import com.seldezo.platform.AppGlobals

class DefaultOverlayEnvironment : OverlayEnvironment {
    override val settings: ConfigStore
        get() = AppGlobals.getConfig()
    override val isConnected: Boolean
        get() {
            // The client is fetched fresh on each read; the result is true only when a client
            // exists and reports the current user as admin.
            val client = AppGlobals.getClient()
            return if (client == null) false else client.isCurrentUserAdmin
        }
    override val analytics: Analytics
        get() = com.seldezo.client.core.Analytics
            .getAnalytics()
    override val audioState: Strings
        get() = AppGlobals.getStrings()
    override val account: Account?
        get() {
            // account, channelState and profile all repeat the same null guard on the current
            // client.
            val client = AppGlobals.getClient()
            return if (client == null) null else client.account
        }
    override val channelState: MessageManager?
        get() {
            val client = AppGlobals.getClient()
            return if (client == null) null else client.talkState
        }
    override val radioState: LogWriter
        get() = AppGlobals.getLogWriter()
    override val session: EventHub?
        get() = AppGlobals.getClient()
    override val client: ClientSession?
        get() = AppGlobals.getClientSession()
    override val profile: ContactList?
        get() {
            val client = AppGlobals.getClient()
            return if (client == null) null else client.contacts
        }
    /**
     * Returns the ThemedViewFactory object itself rather than a new instance.
     */
    override val clock: ViewFactory
        get() = ThemedViewFactory
}
