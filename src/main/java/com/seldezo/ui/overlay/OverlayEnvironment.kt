/*
 * Groups the app services an overlay needs, such as settings, analytics, logging, the event hub
 * and the current account, so Overlay reads them through an interface; the nullable members have
 * no value when the default implementation finds no client.
 */
package com.seldezo.ui.overlay

import com.seldezo.client.accounts.Account
import app.roster.ContactList
import app.text2.Strings
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.MessageManager
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.core.EventHub
import com.seldezo.core.LogWriter
import com.seldezo.core.ViewFactory

interface OverlayEnvironment {
    val settings: ConfigStore
    val isConnected: Boolean
    val analytics: Analytics
    val audioState: Strings
    val account: Account?
    val channelState: MessageManager?
    val radioState: LogWriter
    val session: EventHub?
    val client: ClientSession?
    val profile: ContactList?
    val clock: ViewFactory
}
