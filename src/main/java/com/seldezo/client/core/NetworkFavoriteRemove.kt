/*
 * Asks the server to remove one item, given by id, from the list with id "favorites", over a
 * transport opened with newPacket(0). The init block queues a single Attempt; createTransport
 * supplies its transport, buildRequest turns a ListRemoveCommand into a plain or encrypted packet
 * depending on the account config, and onResponse or the read and send error hooks record the
 * outcome through finished or failed. Every failure is logged and, when AppGlobals has a client,
 * posted as an ErrorEvent. On success the optional callback receives the name, the notifyOnSuccess
 * flag and the raw response body.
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
 * This component removes an item from the favorites.
 */
class NetworkFavoriteRemove(
    client: ClientCore,
    private val id: String,
    private val name: String,
    private val notifyOnSuccess: Boolean,
    private val callback: ((name: String, notifyOnSuccess: Boolean, message: String) -> Unit)?,
) : BaseConnection(client) {

    override fun getTimeout(): Int = 5000

    init {
        // Only one Attempt is queued, at construction.
        attempts.add(Attempt())
    }

    /**
     * Reports an error during a request.
     *
     * @param text  Error text.
     */
    private fun reportError(text: String) {
        // The text is always logged as a warning, but posted as an ErrorEvent only when AppGlobals
        // has a client; otherwise it is only logged.
        Logger.logWarning("Failed to perform user check ($text)")
        val client = AppGlobals.getClient()
        if (client != null) {
            client.postEvent(ErrorEvent(4, 6, text, ""))
        }
    }

    /**
     * Creates a new connection.
     *
     * @return An instance of a connection.
     */
    override fun createTransport(attempt: Attempt): VoiceConnection? {
        // 0 selects the default UDP mode
        return newPacket(0)
    }

    /**
     * Returns null after posting an error in three cases: there is no attempt, there is no
     * transport, or isEncrypted() is true and the account has no authenticator.
     */
    override fun buildRequest(attempt: Attempt?): ByteArray? {
        if (attempt == null) {
            reportError("can't create packet")
            return null
        }
        val transport = attempt.transport
        val content = if (transport != null) {
            // The account config picks the packet kind; when it is not encrypted, a plain packet
            // is built with no encryptor.
            if (!session.getAccountConfig().isEncrypted()) {
                // The body names the command, the fixed list id "favorites" and a one-element list
                // holding this item's id.
                val questionFields = ListRemoveCommand(
                    command = "list_remove_items",
                    id = "favorites",
                    items = listOf(id)
                )
                // The command becomes JSON text through JsonCodec, then UTF-8 bytes for the packet
                // body.
                val bytes = StringUtils.toUtf8Bytes(JsonCodec.toJson(questionFields, ListRemoveCommand::class.java))
                // The auth token, the transport's protocol and status text, and the host go into
                // the packet; the other slots are null or false.
                PacketBuilder.buildPlainPacket(
                    false,
                    bytes,
                    authToken,
                    transport.getProtocol(),
                    transport.getStatusText(),
                    host,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                )
            } else {
                // When isEncrypted() is true the body is sealed with the account authenticator;
                // without one no packet is produced.
                val encryptor = session.getAccountConfig().getAuthenticator()
                if (encryptor != null) {
                    // This is the same body as the plain branch; only the builder and the
                    // encryptor in the eleventh argument differ.
                    val questionFields = ListRemoveCommand(
                        command = "list_remove_items",
                        id = "favorites",
                        items = listOf(id)
                    )
                    val bytes = StringUtils.toUtf8Bytes(JsonCodec.toJson(questionFields, ListRemoveCommand::class.java))
                    PacketBuilder.buildEncryptedPacket(
                        false,
                        bytes,
                        authToken,
                        transport.getProtocol(),
                        transport.getStatusText(),
                        host,
                        null,
                        null,
                        null,
                        null,
                        encryptor,
                        false,
                    )
                } else {
                    reportError("can't encrypt data")
                    null
                }
            }
        } else {
            reportError("can't create connection")
            null
        }
        return content
    }

    override fun onResponse(attempt: Attempt) {
        val response = attempt.response
        // Only a response of type 0 is parsed; a null response or any other type is reported as
        // unrecognized.
        if (response != null && response.getType() == 0) {
            try {
                val json = JSONObject(response.getBodyString())
                // A missing error key falls back to the empty-string default given here.
                val error = json.optString("error", "")
                if (!ImageUtils.isEmpty(error)) {
                    reportError(error)
                } else {
                    // On success the constructor's name and flag are handed back with the unparsed
                    // body text; a null callback skips this.
                    callback?.invoke(name, notifyOnSuccess, response.getBodyString())
                }
            } catch (t: Throwable) {
                // Parse failures, such as a body that is not a JSON object, and exceptions thrown
                // by the callback are reported with the exception class and message.
                reportError(t.javaClass.name + "; " + t.message)
            }
        } else {
            reportError("unrecognized response")
        }
        // The attempt is marked finished on every path through onResponse, errors included.
        finished = true
    }

    override fun onReadError(attempt: Attempt) {
        // Read errors set failed and report without calling the base handler, unlike onSendError.
        failed = true
        reportError("read error")
    }

    override fun onSendError(attempt: Attempt) {
        failed = true
        reportError("send error")
        // The base handler runs only after the failure is flagged and reported.
        super.onSendError(attempt)
    }

    /**
     * The request body; its generated adapter writes command, id and items in that order.
     */
    @JsonClass(generateAdapter = true)
    data class ListRemoveCommand(
        val command: String,
        val id: String,
        val items: List<String>,
    )
}
