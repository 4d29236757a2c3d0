/*
 * Handles the reply to one contact-invite lookup by reading a JSON object with a "from" sender and
 * a "channels" array of objects with a "name" each. It then reports to the listener, which it
 * holds weakly, so each call is skipped if the listener has been collected. An error only clears
 * the link's listener and updates the session text.
 */
package com.seldezo.client.core.invitations

import app.device.ByteArrays
import app.expiry.Callback
import app.expiry.Link
import org.json.JSONObject
import java.lang.ref.WeakReference

class ContactInviteCallback(
        private val callbackRef: WeakReference<InvitationListener>,
        private val code: String,
        private val manager: InvitationManager,
        private val request: Link) : Callback
{
    override fun onSuccess(link: Link, data: Array<ByteArray>?) {
        // parse the response
        var name: String? = null
        val channels = ArrayList<String>()
        try {
            val responseText = ByteArrays.concatByteArrays(data)?.toString(Charsets.UTF_8) ?: ""
            val json = JSONObject(responseText)
            name = json.optString("from")
            // getJSONArray throws when "channels" is missing, so {"from":"ann"} leaves name "ann"
            // and no channels, which leads to onContactInviteFailed below.
            val channelEntries = json.getJSONArray("channels")
            var i = 0
            val len = channelEntries.length()
            while (i < len) {
                val channelInfo = channelEntries.getJSONObject(i)
                val n: String? = channelInfo?.optString("name")
                if (!n.isNullOrEmpty()) {
                    channels.add(n)
                }
                i++
            }
        } catch (ignore: Throwable) {}
        // notify the delegate
        callbackRef.get()?.onContactInvite(name ?: "", code)
        if (channels.isNotEmpty() && !manager.environment.isChannelsDisabled) {
            // notify the delegate
            callbackRef.get()?.onChannelInvites(channels.toTypedArray<String>(), name, code)
        } else if (name != null) {
            // notify the delegate of the inviting user
            callbackRef.get()?.onContactInviteFailed(name, code)
        }
        request.setListener(null)
        manager.log.setUserName("accept contact invitation")
    }

    override fun onError(link: Link, errorCode: Int, description: String?) {
        request.setListener(null)
        manager.log.setUserName("accept contact invitation")
    }
}
