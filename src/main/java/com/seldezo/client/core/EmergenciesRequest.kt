package com.seldezo.client.core

import app.expiry.PacketBuilder
import app.expiry.VoiceConnection
import app.roster.ChannelWithSettings
import app.session.StringUtils
import com.seldezo.platform.StringHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the emergencies list for one channel. emergencies is meaningful only after
 * isEmergenciesLoaded becomes true.
 */
internal class EmergenciesRequest(client: ClientCore, contact: ChannelWithSettings) : BaseConnection(client) {
    private var _emergenciesLoaded = false
    private var _emergencies: JSONArray? = null
    private val _contact: ChannelWithSettings
    override fun getTimeout(): Int = 5000
    val emergencies: JSONArray?
        get() = _emergencies
    val isEmergenciesLoaded: Boolean
        get() = _emergenciesLoaded

    init {
        // Exactly one attempt is queued. Every error callback below marks the request failed.
        attempts.add(Attempt())
        _contact = contact
    }

    /**
     * Builds {"command":"get_emergencies","channel":<name>} by hand. JSONObject.quote escapes the
     * name, so a"b is sent as "a\"b" and cannot break the JSON.
     */
    private fun buildRequestBody(): ByteArray {
        val body = StringBuilder()
        body.append('{').append('"').append("command")
            .append('"').append(':').append('"').append("get_emergencies")
            .append('"').append(',').append('"')
            .append("channel").append('"').append(':')
            .append(JSONObject.quote(_contact.name))
            .append('}')
        return StringUtils.toUtf8Bytes(body.toString())
    }

    override fun createTransport(context: Attempt): VoiceConnection? {
        return newPacket(0)
    }

    override fun buildRequest(context: Attempt?): ByteArray? {
        // With no transport there is nothing to send, so no request is produced.
        val voice: VoiceConnection = context?.transport ?: return null
        return if (session.getAccountConfig().isPlainText()) {
            PacketBuilder.buildPlainPacket(false, buildRequestBody(), authToken, voice.protocol, voice.getStatusText(), host, null, null, null, null, null, false)
        } else {
            // If encryption is on but no key is available, no packet is built instead of falling
            // back to plain text.
            val key = session.getAccountConfig().getAuthenticator() ?: return null
            PacketBuilder.buildEncryptedPacket(false, buildRequestBody(), authToken, voice.protocol, voice.getStatusText(), host, null, null, null, null, key, false)
                ?: return null
        }
    }

    override fun onConnectError(context: Attempt) {
        failed = true
    }

    override fun onResponse(context: Attempt) {
        val response = context.response
        // Any response other than type 0 counts as a failure.
        if (response == null || response.type != 0) {
            failed = true
            return
        }
        // A malformed body, a missing or non-array "emergencies" field, or a non-empty "error" all
        // end in failed. Only full success sets finished.
        try {
            val json = JSONObject(response.bodyString)
            val error = json.optString("error", "")
            if (StringHelper.isEmpty(error)) {
                _emergencies = json.getJSONArray("emergencies")
                _emergenciesLoaded = true
                finished = true
                return
            }
        } catch (ex: Throwable) {
        }
        failed = true
    }

    override fun onReadError(context: Attempt) {
        failed = true
    }

    override fun onSendError(context: Attempt) {
        failed = true
    }
}
