/*
 * Asks the network check endpoint whether a network name is usable, sends the admin email and
 * requests a suggested name, and reports the result through lambdas the caller supplies. verify
 * builds the request and installs a VerifyResponseCallback. That callback keeps a reference to
 * this verifier, so each outcome passes along its network and adminEmail.
 */
package com.seldezo.ui.addons.transform

import com.seldezo.platform.DeviceInfo
import app.device.ByteArrays
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import app.session.StringUtils
import org.json.JSONObject
import java.net.URLEncoder

class NetworkVerifier(val network: String, val adminEmail: String) {
    class VerifyResponseCallback(
            private val onSuccessCallback: (name: String, network: String, adminEmail: String) -> Unit,
            private val owner: NetworkVerifier,
            private val onErrorCallback: ((name: String, network: String, adminEmail: String, errorCode: String, message: String) -> Unit)?
    ) : Callback {
        override fun onSuccess(request: Link, data: Array<ByteArray>?) {
            // A null body becomes an empty string, which JSONObject rejects, so that case ends in
            // the "1000" error below.
            val utf8Body = data?.let { ByteArrays.concatByteArrays(it)?.toString(Charsets.UTF_8) } ?: ""
            try {
                val json = JSONObject(utf8Body)
                val status = json.optString("code")
                // A code other than "200" is answered with the suggested name when one is present,
                // or else reported as an error carrying the code and the "status" text. A "200"
                // code falls through to success with the queried network as the name.
                if (status != "200") {
                    val suggestedName = json.optString("suggested-name")
                    if (suggestedName.isNotEmpty())
                        onSuccessCallback(suggestedName, owner.network, owner.adminEmail)
                    else
                        onErrorCallback?.invoke(owner.network, owner.network, owner.adminEmail, status, json.optString("status"))
                    return
                }
            }
            catch (ex: Throwable) {
                onErrorCallback?.invoke(owner.network, owner.network, owner.adminEmail, "1000", ex.localizedMessage ?: "")
                return
            }

            onSuccessCallback(owner.network, owner.network, owner.adminEmail)
        }

        override fun onError(request: Link, code: Int, message: String?) {
            onErrorCallback?.invoke(owner.network, owner.network, owner.adminEmail, code.toString(), message ?: "")
        }
    }

    fun verify(onSuccess: (name: String, network: String, adminEmail: String) -> Unit, onError: ((name: String, network: String, adminEmail: String, errorCode: String, message: String) -> Unit)? = null) {
        // URLEncoder produces form encoding, so "+" is swapped for "%20" to keep spaces valid in
        // the path, e.g. "home net" becomes "home%20net".
        val url = "https://service.example/network/check/${URLEncoder.encode(network, "utf-8").replace("+", "%20")}"
        val client = HttpRequestClient()
        var userAgent = "App/${DeviceInfo.getPlatformName()}"
        client.setListener(VerifyResponseCallback(onSuccess, this, onError))
        val body = StringUtils.toUtf8Bytes("generate_suggested_name=true&admin_email=${URLEncoder.encode(adminEmail, "utf-8")}")
        client.sendMessage(url, body, "application/x-www-form-urlencoded", userAgent, true, true, null)
    }
}
