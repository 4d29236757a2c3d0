package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.StringUtils;
import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

/**
 * Sends a single message_cancel to one address. The outcome shows up only in the sent flag and the
 * log lines.
 */
public class TunnelCancelTask extends BaseConnection {
    private Contact contact;
    private int tunnelId;
    private boolean sent;
    private boolean useHighPriority;

    public TunnelCancelTask(ClientCore client, Contact contact, ServerAddress address, boolean highPriority, int tunnelId) {
        super(client);
        this.contact = contact;
        this.tunnelId = tunnelId;
        this.useHighPriority = highPriority;
        Attempt attempt = new Attempt();
        attempt.contact = address;
        this.attempts.add(attempt);
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return this.newPacket(this.useHighPriority ? 3 : 2);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        // The request body is fixed, and the tunnel id is used only in log lines.
        if (attempt != null && this.contact != null) {
            VoiceConnection transport = attempt.transport;
            if (transport != null) {
                byte[] data = StringUtils.toUtf8Bytes("{\"command\":\"message_cancel\"}");
                return PacketBuilder.buildPacketWithOptions(false, data, this.authToken, transport.getProtocol(), transport.getStatusText(), true, this.host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false);
            }
        }

        return null;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser response = attempt.response;
        String error;
        // error starts as "invalid json" so a parse exception keeps that text. "success" is
        // matched case-insensitively. Any other status logs the server's "error" text, which may
        // be empty.
        if (response != null && response.getType() == 0) {
            error = "invalid json";

            try {
                JSONObject json = new JSONObject(response.getBodyString());
                if (json.optString("status").equalsIgnoreCase("success")) {
                    this.sent = true;
                    LogKt.logVerbose("Sent tunnel cancel [" + this.tunnelId + "] to " + this.contact + " (" + attempt.contact + ")");
                    error = "unknown";
                } else {
                    error = json.optString("error", "");
                }
            } catch (Throwable t) {
                // Malformed response, reported as invalid json
            }
        } else {
            error = "invalid response";
        }

        if (!this.sent) {
            LogKt.logWarning("Failed to send tunnel cancel [" + this.tunnelId + "] to " + this.contact + " (" + attempt.contact + ", " + error + ")");
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        LogKt.logWarning("Failed to send tunnel cancel [" + this.tunnelId + "] to " + this.contact + " (" + attempt.contact + ", read error)");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        LogKt.logWarning("Failed to send tunnel cancel [" + this.tunnelId + "] to " + this.contact + " (" + attempt.contact + ", send error)");
        super.onSendError(attempt);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
