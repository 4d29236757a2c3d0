/*
 * Sends one dispatch command for a channel as an encrypted request and passes the parsed JSON
 * reply back to the command. The JSON body is built once, when the object is constructed, from the
 * command's action and params. The constructor registers one attempt aimed at the channel's
 * default address. The overrides then supply that attempt's transport, request bytes, reply
 * handling, error logging and timeout. The companion helper builds a call_id fragment for use in
 * other JSON text.
 */
package com.seldezo.client.core.dispatch

import app.roster.Contact
import app.dispatch.CallCommand
import app.dispatch.CallStatus
import app.dispatch.DispatchChannel
import app.expiry.PacketBuilder
import app.expiry.VoiceConnection
import app.session.StringUtils
import com.seldezo.client.core.BaseConnection
import com.seldezo.client.core.ClientCore
import com.seldezo.platform.App
import org.json.JSONObject

internal class DispatchRequest(
    private val command: CallCommand,
    client: ClientCore
) : BaseConnection(client) {

    /**
     * Params are written after "command", and put replaces an existing key, so a param named
     * "command" would overwrite the action.
     */
    private val body: ByteArray = run {
        val json = JSONObject()
        json.put("command", command.action)
        for (entry in command.params.entries) {
            json.put(entry.key, entry.value)
        }
        StringUtils.toUtf8Bytes(json.toString())
    }

    init {
        val channel = command.channel
        val address = channel.defaultAddress
        // The attempt is added even when the address is null; the two branches below differ only
        // in the log line.
        val attempt = Attempt()
        attempt.contact = address
        attempts.add(attempt)
        if (address != null) {
            App.coreSettings.info(
                StringBuilder("(DISPATCH) Sending dispatch request ")
                    .append(command.action)
                    .append(" to ")
                    .append(channel)
                    .toString()
            )
        } else {
            App.coreSettings.warning(
                StringBuilder("(DISPATCH) Can't perform dispatch request ")
                    .append(command.action)
                    .append(" for offline ")
                    .append(channel)
                    .toString()
            )
        }
    }

    override fun createTransport(attempt: Attempt?): VoiceConnection {
        // TCP only
        return newPacket(3)
    }

    override fun onReadStarted(context: Attempt) {
    }

    override fun buildRequest(attempt: Attempt?): ByteArray? {
        val transport = attempt?.transport
        // Without a transport there is nothing to send, so no request bytes are produced.
        if (transport == null) {
            return null
        }
        val channel = command.channel
        // Only a Contact with a media state gets an encrypted packet; any other channel type, or a
        // null state, takes the logging branch and returns null.
        val state = (channel as? Contact)?.mediaState
        return if (state != null) {
            PacketBuilder.buildEncryptedPacket(
                false, body, authToken, transport.protocol, transport.statusText,
                host, session.currentSpeakerName, null, null, null, state, false
            )
        } else {
            App.coreSettings.info(
                StringBuilder("(DISPATCH) Failed to request dispatch calls for ")
                    .append(channel)
                    .append(" (")
                    .append(attempt?.contact)
                    .append(", no public key)")
                    .toString()
            )
            null
        }
    }

    override fun onResponse(attempt: Attempt?) {
        val text = attempt?.response?.bodyString
        if (text == null) {
            return
        }
        // JSONObject throws on text that is not a JSON object, and nothing here catches it; a
        // missing attempt, response or body means handleResponse is never called.
        val response = JSONObject(text)
        command.handleResponse(response)
    }

    /**
     * Both error hooks only add a log line and then leave the handling to the base class.
     */
    override fun onReadError(context: Attempt) {
        App.coreSettings.info("(DISPATCH) Failed to read dispatch response for " + command.channel)
        super.onReadError(context)
    }

    override fun onSendError(context: Attempt) {
        App.coreSettings.info("(DISPATCH) Failed to send dispatch request for " + command.channel)
        super.onSendError(context)
    }

    override fun getTimeout(): Int {
        return 5000
    }

    companion object {

        @JvmStatic
        fun buildCallIdJson(contact: Contact?): String {
            val state = (contact as? DispatchChannel)?.state
            if (state == null || !state.isActive()) {
                return ""
            }
            val sb = StringBuilder()
            val call = state.findActiveCall()
            if (call != null && call.status === CallStatus.ACTIVE) {
                sb.append(",\"")
                sb.append("call_id")
                sb.append("\":")
                sb.append(JSONObject.quote(call.id.toString()))
            }
            return sb.toString()
        }
    }
}
