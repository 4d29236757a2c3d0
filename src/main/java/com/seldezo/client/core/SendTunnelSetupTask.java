/*
 * Sends a message_setup request that opens a voice message tunnel to a contact, trying its
 * addresses over UDP and, for some of them, TCP. Each attempt's buildRequest writes JSON with the
 * codec, duration and codec header, plus eid and uid when present. When an encryption key is
 * given, that key is signed with the recipient's authenticator and added as well. onResponse
 * accepts a success status with a non-negative message_id, marks the task succeeded and calls the
 * listener with the address, id and transport. Failures are logged, and an "iOS in background"
 * error is remembered.
 */
package com.seldezo.client.core;

import app.transport.api.Authenticator;
import app.transport.api.Codec;
import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.RelayServer;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendTunnelSetupTask extends BaseConnection {
    public SendTunnelSetupTask(ClientCore session, Contact contact, String codec, byte[] codecHeader, int duration, Codec encryptionKey, String contactName, String messageId) {
        super(session);
        this.contact = contact;
        this.codec = codec;
        this.codecHeader = codecHeader;
        this.duration = duration;
        this.encryptionKey = encryptionKey;
        this.eid = contactName;
        this.uid = messageId;
        // Each address gets a UDP attempt unless the relay is TCP-only, plus a TCP attempt when
        // its priority is above 10. Priority 20 without TCP-only gives UDP then TCP, while
        // priority 5 under TCP-only gives none.
        for (ServerAddress addr : (ArrayList<ServerAddress>) (ArrayList) contact.getAddresses()) {
            if (addr != null) {
                if (!RelayServer.getInstance().isTcpOnly()) {
                    this.attempts.add(new TransportAttempt(addr, false));
                }
                if (addr.getPriority() > 10) {
                    this.attempts.add(new TransportAttempt(addr, true));
                }
            }
        }

        // Nothing is logged when no attempt was added.
        if (!this.attempts.isEmpty()) {
            Logger.logVerbose("Sending tunnel setup to " + contact + " at " + this.attempts.toString());
        }
    }

    private boolean succeeded;
    private boolean hasIosBackgroundError;
    /**
     * Set through setListener and read on each successful response, so it is notified only if set
     * before that response and may be null.
     */
    private TunnelSetupListener tunnelListener;
    private final Contact contact;
    private final String codec;
    private final byte[] codecHeader;
    private final int duration;
    private final Codec encryptionKey;
    private final String eid;
    private final String uid;

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        // Create TCP (3) or UDP (2) packet.
        TransportAttempt attempt2 = (TransportAttempt)attempt;
        return newPacket(attempt2.tcp ? 3 : 2);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        // Validate.
        if (attempt == null) {
            return null;
        }
        Contact contact = this.contact;
        if (contact == null) {
            return null;
        }
        VoiceConnection transport = attempt.transport;
        if (transport == null) {
            return null;
        }

        // If the message is encrypted, include its key processed with the recipient's public key.
        String secKey = null;
        if (encryptionKey != null) {
            Authenticator contactInfo = contact.getMediaState();
            // For a type 0 contact without a stored authenticator, one is built by the session and
            // stored on the contact, so later attempts reuse it.
            if ((contactInfo == null) && (this.contact.getType() == 0)) {
                contactInfo = this.session.buildContactInfo(this.contact);
                this.contact.setAuthenticator(contactInfo);
            }
            if (contactInfo != null) {
                // The key bytes from flush are signed with the recipient's authenticator and
                // turned into text for the key field.
                byte[] data = encryptionKey.flush();
                byte[] sig = contactInfo.sign(data);
                secKey = Analytics.getConnection().decodeText(sig);
            } else {
                secKey = null;
            }
            // When an encryption key was given, no request is built unless this text is non-empty.
            // Without a key, the key field is simply left out.
            if ((secKey == null) || (secKey.length() == 0)) {
                Logger.logWarning("Failed to serialize encryption key");
                return null;
            }
        }

        // Start building packet.
        StringBuffer payload = new StringBuffer("{");
        payload.append("\"").append("command").append("\":\"").append("message_setup").append("\"");
        payload.append(",\"").append("to").append("\":").append(JSONObject.quote(this.contact.getName()));
        // The codec is placed between quotes without JSON escaping, unlike to, eid and uid. A null
        // codec header becomes an empty string.
        payload.append(",\"").append("codec").append("\":\"").append(codec).append("\"");
        payload.append(",\"").append("duration").append("\":").append(duration);
        payload.append(",\"").append("codec_header").append("\":\"").append(codecHeader != null ? Analytics.getConnection().decodeText(codecHeader) : "").append("\"");
        if (secKey != null) {
            payload.append(",\"").append("key").append("\":\"").append(secKey).append("\"");
        }
        if (!ImageUtils.isEmpty(this.eid)) {
            payload.append(",\"").append("eid").append("\":").append(JSONObject.quote(this.eid));
        }
        if (!ImageUtils.isEmpty(uid)) {
            payload.append(",\"").append("uid").append("\":").append(JSONObject.quote(uid));
        }
        payload.append("}");

        // Build encrypted packet.
        return PacketBuilder.buildPacketWithOptions(false, StringUtils.toUtf8Bytes(payload.toString()), authToken, transport.getProtocol(), transport.getStatusText(), true, host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false);
    }

    @Override
    protected void onResponse(Attempt attempt1) {
        // Parse response and update attempt.
        int messageId = -1;
        ProtocolParser response = attempt1.response;
        // error stays "unknown" when the reply is missing or not type 0.
        String error = "unknown";
        if ((response != null) && (response.getType() == 0)) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                // For example, {"status":"success","message_id":7} gives id 7. A success without
                // message_id keeps -1 and reports "invalid id".
                if (json.optString("status").equalsIgnoreCase("success")) {
                    messageId = json.optInt("message_id", -1);
                    if (messageId < 0) {
                        error = "invalid id";
                    }
                } else {
                    error = json.optString("error", "");
                    // The |= makes this sticky, and the match ignores case.
                    this.hasIosBackgroundError |= (StringUtils.compareIgnoreCase(error, "iOS in background") == 0);
                }
            } catch (Throwable ignored) {
                error = "invalid json";
            }
        }
        TransportAttempt attempt = (TransportAttempt)attempt1;
        if (messageId >= 0) {
            // Never reset, so one accepted attempt makes the task succeeded even if other attempts
            // fail.
            succeeded = true;
            StringBuilder sb9 = TextBuilders.newBuilderWith("Sent tunnel setup to ").append(this.contact).append(" (");
            sb9.append(!attempt.tcp ? "UDP " : "TCP ");
            TextBuilders.logBuilderOutput(sb9, attempt.contact, ")");
            TunnelSetupListener listener = this.tunnelListener;
            if (listener != null) {
                // Nothing here prevents a second call if another attempt, such as the TCP one to
                // the same address, is also accepted.
                listener.onTunnelSetup(attempt.contact, messageId, attempt.tcp);
            }
        } else {
            StringBuilder sb7 = TextBuilders.newBuilderWith("Failed to send tunnel setup to ").append(contact).append(" (");
            sb7.append(!attempt.tcp ? "UDP " : "TCP ").append(attempt.contact).append("; ").append(error).append(")");
            Logger.logWarning(sb7.toString());
        }
    }

    @Override
    protected void onReadError(Attempt attempt1) {
        // Log warning and complete.
        TransportAttempt attempt = (TransportAttempt)attempt1;
        StringBuilder sb = TextBuilders.newBuilderWith("Failed to send tunnel setup to ").append(contact).append(" (");
        sb.append(attempt.tcp ? "TCP " : "UDP ").append(attempt.contact).append(", read error)");
        Logger.logWarning(sb.toString());
        super.onReadError(attempt1);
    }

    @Override
    protected void onSendError(Attempt attempt1) {
        // Log warning and complete.
        TransportAttempt attempt = (TransportAttempt)attempt1;
        StringBuilder sb = TextBuilders.newBuilderWith("Failed to send tunnel setup to ").append(contact).append(" (");
        sb.append(attempt.tcp ? "TCP " : "UDP ").append(attempt.contact).append(", send error)");
        Logger.logWarning(sb.toString());
        super.onSendError(attempt1);
    }

    // Public API.

    public boolean hasIosBackgroundError() {
        return this.hasIosBackgroundError;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    public void setListener(TunnelSetupListener listener) {
        this.tunnelListener = listener;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    /**
     * Receives the address, the message_id from the reply and whether TCP was used, for each
     * accepted setup.
     */
    public interface TunnelSetupListener {
        void onTunnelSetup(ServerAddress contact, int messageId, boolean tcp);
    }
}
