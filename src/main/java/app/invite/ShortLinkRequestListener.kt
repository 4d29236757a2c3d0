/*
 * Handles the channel-name lookup response. It detaches itself from the requester and passes the
 * callback the key of the first JSON array entry, or null when that key is missing or empty,
 * parsing fails, or the request errors.
 */
package app.invite

import app.expiry.Callback
import app.expiry.Link
import app.device.ByteArrays
import org.json.JSONArray

class ShortLinkRequestListener(
    private val requester: Link,
    private val callback: (String?) -> Unit
) :
    Callback {
    override fun onSuccess(link: Link?, streams: Array<ByteArray>?) {
        requester.setListener(null)
        try {
            val responseChunks = streams?.let { ByteArrays.concatByteArrays(it) }
            val responseString = responseChunks?.let { String(it) }
            val responseArray = JSONArray(responseString)
            val responseObject = responseArray.optJSONObject(0)
            if (responseObject != null) {
                val key = responseObject.optString("key")
                if (key.length > 0) {
                    // Returns early so that the null fallback below never also runs.
                    callback.invoke(key)
                    return
                }
            }
        } catch (e: Throwable) {
        }
        requester.setListener(null)
        callback(null)
    }

    override fun onError(link: Link?, errorCode: Int, errorMessage: String?) {
        requester.setListener(null)
        callback(null)
    }

}
