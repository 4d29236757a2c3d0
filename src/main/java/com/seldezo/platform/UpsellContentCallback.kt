/*
 * Receives the upsell content download and then fetches its images. onSuccess joins the response
 * chunks and parses them as JSON. It gives the object to UpsellManager, or null when there is no
 * data or it does not parse, as onError does. For each object in the content array it requests the
 * named image, and ImageCallback caches the Base64-encoded bytes in the manager under that name.
 */
package com.seldezo.platform

import android.os.SystemClock
import app.device.ByteArrays
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import com.seldezo.core.AccountInfo
import org.json.JSONObject

class UpsellContentCallback internal constructor(
    private val startTime: Long,
    private val manager: UpsellManager,
    private val customization: AccountInfo,
): Callback {
    override fun onSuccess(link: Link, data: Array<out ByteArray>?) {
        if (data == null) {
            App.getCoreSettings().logDebug("(UPSELL) Failed to receive data in " + (SystemClock.elapsedRealtime() - startTime) + " ms")
            UpsellManager.applyServerContent(manager, null)
            return
        }
        // Any exception past this point, including one while starting image requests, ends the
        // loop silently, so images not yet requested are never fetched.
        try {
            val actual = ByteArrays.concatByteArrays(arrayOf(*data))
            val str = actual?.let { String(it) }
            // A null join result becomes an empty string, which JSONObject rejects. That is
            // reported to the manager as null content, the same as onError.
            val json = try {
                JSONObject(str ?: "")
            } catch (_: Throwable) {
                UpsellManager.applyServerContent(manager, null)
                return
            }
            // The manager gets the content before any image request is started.
            UpsellManager.applyServerContent(manager, json)
            val content = json.optJSONArray("content")
            val countContent = content?.length() ?: 0
            for (i in 0 until countContent) {
                // Entries that are not JSON objects are skipped, and a missing content array gives
                // zero passes.
                val json2 = content?.optJSONObject(i) ?: continue
                val imageName = json2?.optString("image")
                if (imageName == null) {
                    continue
                }
                val callback = ImageCallback(SystemClock.elapsedRealtime(), manager, imageName)
                val link = HttpRequestClient()
                link?.setListener(callback)
                link?.setMaxRetries(20_000)
                // The request address comes from customization.lookupId for the image name.
                link?.sendControl(
                    customization.lookupId(imageName),
                    null, true, true, null
                )
            }
        } catch (_: Throwable) {
            // Ignore
        }
    }

    override fun onError(link: Link, statusCode: Int, error: String?) {
        App.getCoreSettings().logDebug("(UPSELL) Failed to receive content data in " + (SystemClock.elapsedRealtime() - startTime) + " ms (" + statusCode + "; " + error + ")")
        UpsellManager.applyServerContent(manager, null)
    }

    class ImageCallback internal constructor(
        private val startTime: Long,
        private val manager: UpsellManager,
        private val imageName: String,
    ): Callback {
        override fun onSuccess(link: Link, data: Array<out ByteArray>?) {
            if (data == null) {
                App.getCoreSettings().logDebug("(UPSELL) Failed to receive image data in " + (SystemClock.elapsedRealtime() - startTime) + " ms")
                return
            }
            try {
                // A null join result throws here and is swallowed by the catch, leaving nothing
                // cached.
                val bytes = ByteArrays.concatByteArrays(arrayOf(*data))!!
                val encoded: String = Base64Codec.encode(bytes, 0, bytes.size, 0)
                UpsellManager.cacheImage(manager, imageName, encoded)
            } catch (t: Throwable) {
                // Ignore
            }
        }

        /**
         * A failed image is only logged, so the manager gets no cache entry for that name.
         */
        override fun onError(link: Link, statusCode: Int, error: String?) {
            App.getCoreSettings().logDebug("(UPSELL) Failed to receive image data in " + (SystemClock.elapsedRealtime() - startTime) + " ms (" + statusCode + "; " + error + ")")
        }
    }
}
