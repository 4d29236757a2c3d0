/*
 * Handles the reply to the channel-code lookup sent by InvitationManager.sendPending, turning a
 * JSON array of objects into channel names for the listener. Success and error both end by
 * clearing the link's listener and calling setUserName with the text that sendPending gave to
 * setStatus.
 */
package com.seldezo.client.core.invitations

import app.device.ByteArrays
import app.expiry.Callback
import app.expiry.Link
import org.json.JSONArray
import java.lang.ref.WeakReference

class ChannelNamesCallback(
        private val callbackRef: WeakReference<InvitationListener>,
        private val request: Link,
        private val manager: InvitationManager) : Callback
{
    override fun onSuccess(link: Link, data: Array<ByteArray>?) {
        val channelNames = ArrayList<String>()
        try {
            val responseText = ByteArrays.concatByteArrays(data)?.toString(Charsets.UTF_8)
            // Any exception, from missing data or a body that is not an array, ends parsing but
            // keeps the names already read; [{"channel":"a"},{"channel":""},{}] yields only "a",
            // since optString gives "" for a missing key.
            val channelEntries = JSONArray(responseText)
            var i = 0
            val len = channelEntries.length()
            while (i < len) {
                val channelInfo = channelEntries.getJSONObject(i)
                val name: String? = channelInfo?.optString("channel")
                if (!name.isNullOrEmpty()) {
                    channelNames.add(name)
                }
                i++
            }
        } catch (ignore: Throwable) {}
        // notify the delegate
        if (channelNames.isNotEmpty()) {
            // No invite code or sender applies to this lookup, so both are passed as null.
            callbackRef.get()?.onChannelInvites(channelNames.toTypedArray<String>(), null, null)
        }
        request.setListener(null)
        manager.log.setUserName("accept channels connections")
    }

    override fun onError(link: Link, errorCode: Int, description: String?) {
        request.setListener(null)
        manager.log.setUserName("accept channels connections")
    }
}
