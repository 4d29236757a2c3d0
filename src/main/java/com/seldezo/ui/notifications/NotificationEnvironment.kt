/*
 * Describes what the host supplies to a notification controller: account and session state,
 * pending counts, strings, the selected contact and the intents its buttons fire.
 * ContactNotification reads all of its display state from it.
 */
package com.seldezo.ui.notifications

import android.app.PendingIntent
import android.content.Context
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.MessageManager
import app.chat.item.RecentsManager
import app.roster.Contact
import app.text2.Strings

interface NotificationEnvironment {
    val account: ConfigStore
    val addressBookCount: Int
    val channelInvites: Int
    val contactRequests: Int
    val context: Context
    val contentIntent: PendingIntent
    /**
     * Used as the notification's contact when no outgoing voice message names a Contact.
     */
    val currentContact: ChannelRef?
    val displayName: String?
    fun getOpenTalkScreenIntent(contact: ChannelRef?): PendingIntent
    fun getPttPendingIntent(contact: ChannelRef?): PendingIntent
    val isOnline: Boolean
    val isSigningIn: Boolean
    val isSigningOut: Boolean
    val isSolo: Boolean
    val mainIntent: PendingIntent
    val messagesPending: Int
    val session: MessageManager?
    val shouldShowProfile: Boolean
    val status: Int
    val statusProvider: RecentsManager?
    val strings: Strings?
    val username: String?
    fun canTalkTo(contact: Contact?): Boolean
}
