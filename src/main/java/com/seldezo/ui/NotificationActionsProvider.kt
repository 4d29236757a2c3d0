/*
 * Supplies the notification layer with client state and tap actions, reading the current client
 * from Environment on every access, so each getter returns 0, null or false while no client
 * exists. Counts and names also depend on whether the client is ready or signed in, and on config
 * toggles. Tap actions are broadcast PendingIntents to NotificationIconReceiver, cached per kind
 * and rebuilt only when the target channel changes, while the main activity intent is made fresh
 * on each read.
 */
package com.seldezo.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.seldezo.client.core.ChannelRef
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.MessageManager
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.Environment
import com.seldezo.ui.notifications.NotificationEnvironment
import com.seldezo.ui.notifications.NotificationIconReceiver
import app.roster.ChannelWithSettings
import app.roster.Contact
import app.roster.User
import app.chat.item.RecentsManager
import app.text2.Strings

class NotificationActionsProvider(override val context: Context) : NotificationEnvironment {

    // Notification actions
    // Cached pending intents and the contacts they were built for
    private var statusIntent: PendingIntent? = null
    private var toggleMessageIntent: PendingIntent? = null
    private var toggleMessageContact: ChannelRef? = null
    private var openTalkIntent: PendingIntent? = null
    private var openTalkContact: ChannelRef? = null

    /**
     * Extras are added only when both the contact and its target exist. Otherwise the intent is
     * returned unchanged. The channel extra is true only for ChannelWithSettings targets.
     */
    private fun attachContactExtras(intent: Intent, contact: ChannelRef?): Intent {
        if (contact != null) {
            val target = contact.contact
            if (target != null) {
                intent.putExtra("com.seldezo.name", target.name)
                intent.putExtra("com.seldezo.channel", target is ChannelWithSettings)
                intent.putExtra("com.seldezo.subchannel", contact.title)
                intent.putExtra("com.seldezo.channelUser", contact.contactInfo?.name)
                intent.putExtra("com.seldezo.channelUserRoles", contact.contactInfo?.roles ?: 0)
            }
        }
        return intent
    }


    override val account: ConfigStore get() =
        Environment.config

    /**
     * Counts direct contacts only when the client is ready and the address book is shown; unlike
     * the two counts below, it does not require sign-in.
     */
    override val addressBookCount: Int get(): Int {
        val client = Environment.client
            ?: return 0
        val settings = Environment.config
        return if (client.isReady() && settings.showAddressBook.value) client.contactList.getDirectContactCount() else 0
    }

    override val channelInvites: Int get(): Int {
        val client = Environment.client
            ?: return 0
        val settings = Environment.config
        return if (client.isReady() && client.isSignedIn() && settings.showChannelInvites.value) client.contactList.getPendingInviteCount() else 0
    }

    override val contactRequests: Int get() {
        val client = Environment.client
            ?: return 0
        val settings = Environment.config
        // Contact requests need both the address book and the contact request toggles on, plus a
        // ready, signed-in client, so turning off the address book hides them too.
        return if (client.isReady() && client.isSignedIn() && settings.showAddressBook.value && settings.showContactRequests.value) client.pendingItems.contactCount else 0
    }

    override val contentIntent: PendingIntent get() {
        // Built once with request code 0 and never rebuilt, so every later read returns the same
        // PendingIntent.
        if (statusIntent == null) {
            val i = Intent(context, NotificationIconReceiver::class.java)
            i.putExtra("com.seldezo.toggleStatus", true)
            statusIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return statusIntent!!
    }

    override val currentContact: ChannelRef? get(): ChannelRef? {
        val client = Environment.client
            ?: return null
        // The client's selection is used when it points at a contact; otherwise the first contact
        // from ContactNavigation is wrapped with null title and contact info, and null comes back
        // when there is none.
        var contact = client.selection
        if (contact.contact != null) {
            return contact
        }
        val c = ContactNavigation.findFirstContact()
            ?: return null
        contact = ChannelRef(c, null, null)
        return contact
    }

    override val displayName: String? get() {
        val client = Environment.client
            ?: return null
        // A ready client is named by the current roster's session key; before that, the default
        // customization's key is used.
        if (client.isReady()) {
            val roster = client.currentRoster
            return roster.getSessionKey()
        }

        return client.defaultCustomization.getSessionKey()
    }

    override val messagesPending: Int get() {
        val client = Environment.client
            ?: return 0
        if (client.isReady()) {
            val contacts = client.contactList
            return contacts.getUnreadTotal()
        }

        return 0
    }

    override fun canTalkTo(c: Contact?) : Boolean {
        if (c == null) return false

        val client = Environment.client
            ?: return false

        val restrictions = Environment.roster?.getRestrictions()
        // A restriction counts only while it is active; the roster's restrictions apply to every contact.
        val hasRestrictions = restrictions != null && restrictions.any { it.active }
        // Passes when the client is either signed in or ready; only a client that is neither is
        // refused.
        if (!client.isSignedIn() && !client.isReady()) {
            return false
        }
        // A disconnected contact must still be able to receive messages, otherwise talking is
        // refused.
        if (!c.isConnected() && !client.canReceiveMessage(c, false)) {
            return false
        }

        val type = c.type
        // For type 0, a User without voice messages is refused; a type 0 contact that is not a
        // User skips that check, because the as? cast yields null, which is not false. The
        // device's talk support then decides.
        if (type == 0) {
            if ((c as? User)?.hasVoiceMessages() == false) {
                return false
            }
            return DeviceInfo.isTalkSupported()
        } else if ((type == 1 || type == 3) && c.isConnected()) {
            if ((c as? ChannelWithSettings)?.isListenOnly() == true
                || hasRestrictions) {
                return false
            }
            return DeviceInfo.isTalkSupported()
        }

        return true
    }

    override val mainIntent: PendingIntent get() {
        // Not cached: each read asks for an activity PendingIntent with request code 0, and
        // FLAG_UPDATE_CURRENT updates the extras of a matching existing one.
        val intent = Environment.createMainIntent()
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun getOpenTalkScreenIntent(contact: ChannelRef?): PendingIntent {
        // Rebuilt when nothing is cached or the new contact is not the same channel as the stored
        // copy. Request code 2 keeps this apart from the status (0) and PTT (1) broadcasts to the
        // same receiver, since Android does not compare extras when matching PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the earlier extras, so older references now carry the new
        // contact.
        if (openTalkIntent == null || !ChannelRef.isSameChannel(openTalkContact, contact)) {
            openTalkContact = contact?.copy()
            openTalkIntent =  PendingIntent.getBroadcast(context, 2, attachContactExtras(Intent(context, NotificationIconReceiver::class.java).putExtra("com.seldezo.openTalkScreen", true),  contact), PendingIntent.FLAG_UPDATE_CURRENT)
            return openTalkIntent!!
        }
        else {
            return openTalkIntent!!
        }
    }

    override fun getPttPendingIntent(contact: ChannelRef?): PendingIntent {
        // Same caching as getOpenTalkScreenIntent, but with request code 1 and the toggleMessage
        // flag, so the two actions never overwrite each other's extras.
        if (toggleMessageIntent == null || !ChannelRef.isSameChannel(toggleMessageContact, contact)) {
            toggleMessageContact = contact?.copy()
            toggleMessageIntent =  PendingIntent.getBroadcast(context, 1, attachContactExtras(Intent(context, NotificationIconReceiver::class.java).putExtra("com.seldezo.toggleMessage", true),  contact), PendingIntent.FLAG_UPDATE_CURRENT)
            return toggleMessageIntent!!
        }
        else  {
            return toggleMessageIntent!!
        }
    }

    override val session: MessageManager? get() =
        Environment.client?.messageManager

    override val status: Int get() {
        val client = Environment.client
            ?: return 0
        // The connection state is reported only while signed in; otherwise the status is 0.
        return if (client.isSignedIn()) client.getConnectionState() else 0
    }

    override val statusProvider: RecentsManager? get() =
        Environment.client?.recents

    override val strings: Strings get() =
        Environment.strings

    override val username: String? get() {
        val client = Environment.client
            ?: return null
        // The own username is shown during sign-in and sign-out as well as once ready; in any
        // other state it is null.
        return if (client.isSigningIn() || client.isSigningOut() || client.isReady()) {
            client.getOwnUsername()
        }
        else null
    }

    override val isOnline: Boolean get() {
        val client = Environment.client
            ?: return false
        return client.isOnline()
    }

    override val isSigningIn: Boolean get() {
        val client = Environment.client
            ?: return false
        return client.isSigningIn()
    }

    override val isSigningOut: Boolean get() {
        val client = Environment.client
            ?: return false
        return client.isSigningOut()
    }

    override val isSolo: Boolean get() {
        val client = Environment.client
            ?: return false
        return client.isSolo()
    }

    override val shouldShowProfile: Boolean get() {
        val client = Environment.client
            ?: return false
        // Shows the profile only in a settled ready state: not signing in or out, and not
        // reconnecting.
        return !client.isSigningIn() && !client.isSigningOut() && client.isReady() && !client.isReconnecting()
    }

}
