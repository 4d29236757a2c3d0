/*
 * Posts an InvitePayload as JSON to the URL held in environment.strings.note and delivers the
 * outcome to a callback as an InviteResponse. send adds a Signature header derived from the JSON
 * body and an Accept-Language header, then registers an InviteHttpCallback on a fresh
 * HttpRequestClient. That callback parses the joined response chunks or builds a local error
 * response. Locally built responses use code 1 for a missing URL and 2 for unparseable JSON;
 * transport errors pass the client's own code through.
 */
package com.seldezo.plugininvite

import com.seldezo.plugins.PlugInEnvironment
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import app.json.JsonException
import app.device.ByteArrays
import com.seldezo.platform.DeviceInfo

class InviteSender {

    private class InviteHttpCallback(
        private val environment: PlugInEnvironment,
        private val callback: (InviteResponse) -> Unit
    ) : Callback {

        override fun onSuccess(link: Link, response: Array<ByteArray>?) {
            val bytes = if (response != null) ByteArrays.concatByteArrays(response) else null
            val json = bytes?.let { String(it) }
            // A null body is parsed as an empty string. A JsonException or a null result both lead
            // to the code-2 response.
            val invite = try { environment.database.fromJson(json ?: "", InviteResponse::class.java) } catch (e: JsonException) { null }

            if (invite != null) {
                callback(invite)
            } else {
                callback(InviteResponse("invalid response json", 2, null))
            }
        }

        override fun onError(link: Link, errorCode: Int, error: String?) {
            callback(InviteResponse(error ?: "http error", errorCode, null))
        }
    }

    fun send(environment: PlugInEnvironment, invite: InvitePayload, callback: (InviteResponse) -> Unit) {
        // A null note and an empty note are both treated as missing. The callback then runs at
        // once, before any request exists.
        val url = environment.strings.note?.takeIf { it.isNotEmpty() }
        if (url == null) {
            callback(InviteResponse("empty invite url", 1, null))
            return
        }

        val crypto = environment.clock
        val json = environment.database.toJson(invite, InvitePayload::class.java)
        // The Signature value is the hex digest of the text that clock.decrypt and toText produce
        // from the same JSON bytes that form the request body.
        val currentTimestamp = crypto.decrypt(json?.toByteArray())
        val timestamp = crypto.toText(currentTimestamp)
        val control = environment.location.digester.digestHex(timestamp.toByteArray())
        val client = HttpRequestClient()
        client.updateSession("Signature", control)
        client.updateSession("Accept-Language", DeviceInfo.getLanguage2())
        client.setListener(InviteHttpCallback(environment, callback))
        client.sendMessage(
            url,
            json?.toByteArray(),
            "application/json",
            null,
            true,
            true,
            null
        )
    }
}
