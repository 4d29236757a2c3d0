/*
 * Sends one request that adds a name, marked as a channel or not, to the "favorites" list.
 * buildRequest serializes a ListCommand with command "list_add_item" to JSON and wraps it in a
 * plain or encrypted packet, depending on the account config. onResponse parses the reply body as
 * JSON, reports its "error" field if one is set and otherwise passes the name, channel flag and
 * raw body to the callback, then marks the request finished. Read and send errors set failed, and
 * every failure is logged and posted as an ErrorEvent through reportError.
 */
package com.seldezo.client.core

import app.events.ErrorEvent
import app.json.JsonCodec
import app.expiry.VoiceConnection
import app.expiry.PacketBuilder
import app.session.StringUtils
import com.squareup.moshi.JsonClass
import com.seldezo.platform.AppGlobals
import com.seldezo.platform.ImageUtils
import org.json.JSONObject

/**
 * Represents a request to add a favorite.
 */
class NetworkFavoriteAdd(
    client: ClientCore,
    name: String,
    isChannel: Boolean,
    callback: ((String, Boolean, String) -> Unit)?
) : BaseConnection(client) {

    override fun getTimeout(): Int = 5000

    /** The name of the favorite. */
    private val favoriteName: String = name

    /** Is the favorite for a channel? */
    private val isChannel: Boolean = isChannel

    /** The callback. */
    private val callback = callback

    /**
     * Queues exactly one Attempt in the inherited attempts list when the object is built.
     */
    init {
        attempts.add(BaseConnection.Attempt())
    }

    private fun reportError(text: String ) {
        logWarning("Failed to perform favorite add ($text)")
        AppGlobals.getClient()?.post(ErrorEvent(4, 6, text, ""))
    }

    override fun createTransport(context: BaseConnection.Attempt): VoiceConnection? {
        return newPacket(0)
    }

    override fun buildRequest(attempt: BaseConnection.Attempt?): ByteArray? {
        // Returns null after reporting when there is no attempt, or when the attempt has no
        // transport.
        attempt ?: return null.also { reportError("can't create packet") }
        val connection = attempt.transport
        if (connection == null) {
            reportError("can't create connection")
            return null
        }
        var result: ByteArray? = null
        // Both branches serialize the same command and differ only in the builder and the argument
        // after the five nulls' position: the encrypted path passes the authenticator there. With
        // no authenticator, result stays null after the error is reported.
        if (!session.getAccountConfig().isEncrypted()) {
            val command = ListCommand("list_add_item", "favorites", SeldezoThing(favoriteName, isChannel))
            result = PacketBuilder.buildPlainPacket(
                false,
                StringUtils.toUtf8Bytes(JsonCodec.toJson(command, ListCommand::class.java)),
                authToken,
                connection.protocol,
                connection.statusText, host,
                null, null, null, null, null, false)
        } else {
            val environment = session.getAccountConfig().getAuthenticator()
            if (environment == null) {
                reportError("can't encrypt data")
            } else {
                val command = ListCommand("list_add_item", "favorites", SeldezoThing(favoriteName, isChannel))
                result = PacketBuilder.buildEncryptedPacket(
                    false,
                    StringUtils.toUtf8Bytes(JsonCodec.toJson(command, ListCommand::class.java)),
                    authToken,
                    connection.protocol,
                    connection.statusText, host,
                    null, null, null, null, environment, false
                )
            }
        }
        return result
    }

    override fun onResponse(context: BaseConnection.Attempt) {
        val response = context.response
        // Only a response of type 0 is parsed. When the error key is absent, optString yields "",
        // which is then checked by ImageUtils.isEmpty. A JSON parse failure or an exception from
        // the callback is caught and reported with its class name and message.
        if (response != null && response.type == 0) {
            try {
                val obj = JSONObject(response.bodyString)
                val error = obj.optString("error", "")
                if (!ImageUtils.isEmpty(error)) {
                    reportError(error)
                } else {
                    callback?.invoke(favoriteName, isChannel, response.bodyString)
                }
            } catch (e: Throwable) {
                reportError("${e.javaClass.name}; ${e.message}")
            }
        } else {
            reportError("unrecognized response")
        }
        // Set on every path through this method, including error replies and unrecognized
        // responses.
        finished = true
    }

    override fun onReadError(context: BaseConnection.Attempt) {
        failed = true
        reportError("read error")
    }

    /**
     * Unlike onReadError, this also hands the attempt to the base handler after reporting.
     */
    override fun onSendError(context: BaseConnection.Attempt) {
        failed = true
        reportError("send error")
        super.onSendError(context)
    }

    @JsonClass(generateAdapter = true)
    data class ListCommand(
        val command: String,
        val id: String,
        val data: SeldezoThing
    )

    @JsonClass(generateAdapter = true)
    data class SeldezoThing(
        val name: String,
        val channel: Boolean = false
    )
}
