/*
 * Handles the reply to the lookup that InviteHandler sends to turn a channel hash into a channel
 * name. On success it joins the reply chunks, reads them as a UTF-8 JSON array, and opens a
 * channel connection for the name in the first element.
 */
package app.invite

import app.expiry.Callback
import app.expiry.Link
import app.device.ByteArrays
import com.seldezo.client.core.Logger
import com.seldezo.platform.StringUtils
import com.seldezo.platform.TaskScheduler
import com.seldezo.ui.SeldezoBaseApplication
import org.json.JSONArray

class ChannelNameCallback internal constructor() : Callback {
    override fun onError(link: Link, code: Int, reason: String?) {
        TaskScheduler.getInstance().setUserName("channel name from hash")
    }

    override fun onSuccess(link: Link, dataChunks: Array<ByteArray>?) {
        // Any failure is swallowed, such as text that is not a JSON array or a first element
        // without a channel key.
        try {
            val data = if (dataChunks != null) ByteArrays.concatByteArrays(dataChunks) else null
            val json = if (data != null) String(data, Charsets.UTF_8) else null
            val map = JSONArray(json)
            if (map.length() > 0) {
                val channelObj = map.getJSONObject(0)
                val resolvedChannelName = channelObj.getString("channel")
                if (!StringUtils.isEmpty(resolvedChannelName)) {
                    Logger.logVerbose("Processing channel connection: $resolvedChannelName")
                    SeldezoBaseApplication.openChannelConnection(resolvedChannelName)
                }
            }
        } catch (ignored: Throwable) {
        }
        // Reached on both success and failure, with the same label that InviteHandler passes to
        // setStatus before sending the request.
        TaskScheduler.getInstance().setUserName("channel name from hash")
    }
}
