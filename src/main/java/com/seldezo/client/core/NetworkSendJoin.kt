/*
 * Sends a send_join_notification command carrying one name, over a transport opened with
 * newPacket(0), and hands the parsed SendJoinResult to an optional callback. The init block queues
 * one Attempt; createTransport gives it a transport, buildRequest serializes a SendJoinCommand
 * into a plain or encrypted packet according to the account config, and onResponse or the read and
 * send error hooks record the outcome through finished or failed. Failures are logged and, when
 * AppGlobals has a client, posted as an ErrorEvent. Reported errors never reach the callback.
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
 * This component sends a "send join" notification.
 */
class NetworkSendJoin(client: ClientCore, private val name: String, private val callback: ((result: SendJoinResult) -> Unit)?) : BaseConnection(client) {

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
        // The text is always logged, but posted as an ErrorEvent only when AppGlobals has a
        // client.
        Logger.logWarning("Failed to perform send join ($text)")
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
                // The body carries only the command name and the name given to the constructor.
                val questionFields = SendJoinCommand(
                    command = "send_join_notification",
                    name = name,
                )
                // The command becomes JSON text through JsonCodec, then UTF-8 bytes for the packet
                // body.
                val bytes = StringUtils.toUtf8Bytes(JsonCodec.toJson(questionFields, SendJoinCommand::class.java))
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
                    val questionFields = SendJoinCommand(
                        command = "send_join_notification",
                        name = name,
                    )
                    val bytes = StringUtils.toUtf8Bytes(JsonCodec.toJson(questionFields, SendJoinCommand::class.java))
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
                    // A body without an error is parsed a second time, now into SendJoinResult.
                    val body = JsonCodec.fromJson(response.getBodyString(), SendJoinResult::class.java)
                    if (body != null) {
                        callback?.invoke(body)
                    } else {
                        // A null parse result still reaches the callback, as a result with status
                        // "error".
                        callback?.invoke(SendJoinResult("error"))
                    }
                }
            } catch (t: Throwable) {
                // This also catches failures from the second parse and exceptions thrown by the
                // callback.
                reportError(t.javaClass.name + "; " + t.message)
            }
        } else {
            reportError("unrecognized response")
        }
        // The attempt is marked finished on every path through onResponse.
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

    @JsonClass(generateAdapter = true)
    data class SendJoinCommand(
        val command: String,
        val name: String,
    )

    /**
     * The reply shape; only status is read, other keys are ignored, and status stays null when
     * absent.
     */
    @JsonClass(generateAdapter = true)
    data class SendJoinResult(
        val status: String?,
    )
}
