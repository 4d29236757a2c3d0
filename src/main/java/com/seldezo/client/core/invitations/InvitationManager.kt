/*
 * Queues contact invite codes, channel codes and plain channel names until sendPending flushes
 * them to an InvitationListener. Each list is locked on itself, and the add methods drop empty
 * input and anything whose feature Environment2 disables. sendPending starts one request per
 * contact code and one combined request for all channel codes, answered by ContactInviteCallback
 * or ChannelNamesCallback, while plain names go straight to the listener. Each list is emptied
 * once it has been processed, and all of them are emptied when the environment reports a reset.
 */
package com.seldezo.client.core.invitations

import android.net.Uri
import app.collections.addToList
import app.expiry.Link
import com.seldezo.core.Session
import com.seldezo.platform.StringUtils
import java.lang.ref.WeakReference

class InvitationManager(
        internal val environment: Environment2)
{
    /**
     * Supplies the switches that sendPending and the add methods check on every call, the session
     * used for status text, and a new Link for each request.
     */
    interface Environment2 {
        val session: Session
        val isEnabled: Boolean
        val isReset: Boolean
        val isContactsDisabled: Boolean
        val isChannelsDisabled: Boolean
        fun createLink(): Link
    }

    internal val log = environment.session

    /**
     * Each pending list also serves as its own lock, so adding to one never waits on another.
     */
    private val pendingContacts = ArrayList<String>()
    private val pendingChannels = ArrayList<String>()
    private val pendingNames = ArrayList<String>()

    fun addPendingName(name: String?) {
        if (name.isNullOrEmpty() || environment.isChannelsDisabled) return
        synchronized(pendingNames) {
            pendingNames.addToList(name)
        }
    }

    fun addPendingContact(name: String?) {
        if (name.isNullOrEmpty() || name == "XXXX" || environment.isContactsDisabled) return
        synchronized(pendingContacts) {
            pendingContacts.addToList(name)
        }
    }

    fun addPendingChannels(names: Array<String?>?) {
        // do nothing if no names have been given
        if (names.isNullOrEmpty() || environment.isChannelsDisabled) return
        synchronized(pendingChannels) {
            for (name in names) {
                if (name?.isNotEmpty() == true) {
                    pendingChannels.addToList(name)
                }
            }
        }
    }

    fun sendPending(callback: InvitationListener) {
        // Returning here keeps everything queued for a later call, unlike the reset branch, which
        // discards it.
        if (!environment.isEnabled) return
        if (environment.isReset) {
            synchronized(pendingContacts) { pendingContacts.clear() }
            synchronized(pendingNames) { pendingNames.clear() }
            synchronized(pendingChannels) { pendingChannels.clear() }
            return
        }
        // if we have some contact invitations
        if (pendingContacts.isNotEmpty() && !environment.isContactsDisabled) {
            synchronized(pendingContacts) {
                if (pendingContacts.isNotEmpty() && !environment.isContactsDisabled) {
                    // Response callbacks hold the listener weakly, so a pending request does not
                    // keep it alive; plain names below are delivered directly instead.
                    val callbackRef = WeakReference(callback)
                    // create a request for each invitation code
                    for (code in pendingContacts) {
                        val link = environment.createLink()
                        link.setListener(ContactInviteCallback(callbackRef, code, this, link))
                        val uriPart = if (StringUtils.isEmpty(code)) "http://i.service.example/info/" else "http://i.service.example/info/" + Uri.encode(code)
                        log.setStatus("accept contact invitation")
                        link.sendControl(uriPart, null, true, true, null)
                    }
                }
                // clear the list
                pendingContacts.clear()
            }
        }
        // if we have a list of names without codes
        if (pendingNames.isNotEmpty() && !environment.isChannelsDisabled) {
            synchronized(pendingNames) {
                if (pendingNames.isNotEmpty() && !environment.isChannelsDisabled) {
                    // notify the callback
                    callback.onChannelInvites(pendingNames.toTypedArray(), null, null)
                }
                // clear the list
                pendingNames.clear()
            }
        }
        // if we have some channels
        if (pendingChannels.isNotEmpty() && !environment.isChannelsDisabled) {
            synchronized(pendingChannels) {
                if (pendingChannels.isNotEmpty() && !environment.isChannelsDisabled) {
                    val callbackRef = WeakReference(callback)
                    // create an HTTP request to get names of channels with given codes
                    val link = environment.createLink()
                    link.setListener(ChannelNamesCallback(callbackRef, link, this))
                    val builder = StringBuilder()
                    for (code in pendingChannels) {
                        if (StringUtils.isEmpty(code)) continue
                        if (builder.isNotEmpty()) builder.append(",")
                        builder.append(code)
                    }
                    // Codes ["a", "b"] join to "a,b", which Uri.encode turns into "a%2Cb" in the
                    // query.
                    val uriPart = if (StringUtils.isEmpty(builder.toString())) "http://i.service.example/channels-names?channels=" else "http://i.service.example/channels-names?channels=" + Uri.encode(builder.toString())
                    log.setStatus("accept channels connections")
                    link.sendControl(uriPart, null, true, true, null)
                }
                // clear the list
                pendingChannels.clear()
            }
        }
    }
}
