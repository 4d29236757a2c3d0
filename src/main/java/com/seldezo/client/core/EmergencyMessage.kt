package com.seldezo.client.core

import app.expiry.PacketBuilder
import app.expiry.VoiceConnection
import app.roster.ChannelWithSettings
import app.session.StringUtils
import com.seldezo.platform.ImageUtils
import org.json.JSONObject

/**
 * Sends an encrypted emergency start or end command over UDP. There is one attempt per channel
 * location, and each response is checked for an error field.
 */
class EmergencyMessage(
    client: ClientCore,
    private val channel: ChannelWithSettings,
    private val emergencyId: String,
    private val start: Boolean,
) : BaseConnection(client) {

    companion object {
        private const val timeoutMs: Int = 10000
    }

    private var sent: Boolean = false
    private val payload: ByteArray?
    private var errorText: String? = null

    init {
        val logMessage = StringBuilder(" [")
        var cnt = 0
        // One attempt is added for each location. With no locations there are no attempts, and
        // only a warning is logged.
        for (e in channel.addresses) {
            val attempt = Attempt().also { it.contact = e }
            attempts.add(attempt)
            ++cnt
            // The comma separates entries, for example " [TCP a, TCP b]".
            if (cnt > 1) {
                logMessage.append(", ")
            }
            logMessage.append("TCP ").append(attempt.contact)

        }
        logMessage.append("]")
        if (cnt > 0) {
            logVerbose(StringBuilder("Sending encrypted ").append(this.actionWord).append(" emergency to ").append(channel).append(logMessage).toString())
        } else {
            logWarning(StringBuilder("Can't send ").append(this.actionWord).append(" emergency to offline ").append(channel).toString())
        }

        // The id is JSON-quoted so that it can't break out of its string value
        payload = if (ImageUtils.isEmpty(this.emergencyId)) {
            null
        } else StringUtils.toUtf8Bytes(
            StringBuilder("{\"")
                .append("command")
                .append("\":\"")
                .append(if (start) "emergency_start" else "emergency_end")
                .append("\", ")
                .append("\"")
                .append("emergency_id")
                .append("\":")
                .append(JSONObject.quote(this.emergencyId))
                .append("}")
                .toString()
        )
    }

    private val actionWord: String
        get() = if (this.start) "start" else "end"

    override fun createTransport(context: Attempt): VoiceConnection? {
        return this.newPacket(3)
    }

    override fun buildRequest(attempt: Attempt?): ByteArray? {
        val transport = attempt?.transport ?: return null

        // Without the channel's public key no packet is built, and the attempt gets a null
        // request.
        val publicKey = channel.publicKey ?: let {
            logWarning(StringBuilder("Failed to send ").append(this.actionWord).append(" emergency to ")
                .append(channel).append(" (").append(attempt.contact).append(", no public key)").toString())
            return null
        }

        return PacketBuilder.buildEncryptedPacket(
            false,
            payload,
            this.authToken,
            transport.protocol,
            transport.statusText,
            this.host,
            session.currentSpeakerName,
            null,
            null,
            null,
            publicKey,
            false,
        )
    }

    override fun onResponse(context: Attempt) {
        var success = false
        val r = context.response
        // Success needs a response of type 0 whose JSON has no "error" field or an empty one.
        // Anything else keeps errorText for the log.
        if (r != null && r.type == 0) {
            try {
                val message = JSONObject(r.bodyString)
                this.errorText = message.optString("error", "")
                success = this.errorText?.length == 0
            } catch (ex: Throwable) {
                this.errorText = "can't parse"
            }
        } else {
            this.errorText = "unrecognized content"
        }
        if (success) {
            // sent stays true once any attempt succeeds.
            this.sent = true
            logVerbose(StringBuilder("Sent ").append(this.actionWord).append(" emergency to ")
                .append(channel).append(" (").append(context.contact).append(')').toString())
            return
        }
        logWarning(StringBuilder("Failed to send ").append(this.actionWord).append(" emergency to ")
            .append(channel).append(" (").append(context.contact).append(", error: ")
            .append(this.errorText).append(')').toString())
    }

    override fun onReadStarted(context: Attempt) {}
    override fun onReadError(context: Attempt) {
        this.errorText = "read error"
        logWarning(StringBuilder("Failed to send ").append(this.actionWord).append(" emergency to ")
            .append(channel).append(" (").append(context.contact).append(", read error)").toString())
        super.onReadError(context)
    }

    override fun onSendError(context: Attempt) {
        this.errorText = "send error"
        logWarning(StringBuilder("Failed to send ").append(this.actionWord).append(" emergency to ")
            .append(channel).append(" (").append(context.contact).append(", send error)").toString())
        super.onSendError(context)
    }

    fun getSent(): Boolean {
        return this.sent
    }

    override fun getTimeout(): Int {
        return timeoutMs
    }
}
