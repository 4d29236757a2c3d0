/*
 * Sends a channel_invite for one channel to one contact, with each of the contact's server
 * addresses tried as a separate attempt by the BaseConnection machinery. buildRequest wraps the
 * JSON body in an encrypted packet. The contact's media state is passed to that packet only when
 * the protocol version is above 1. onResponse marks the invite sent once a type 0 reply has no
 * error, and successes and failures are logged with the address. Read and send errors then go on
 * to the base handlers.
 */
package com.seldezo.client.core;

import app.transport.api.Authenticator;
import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendChannelInviteTask extends BaseConnection {
    public SendChannelInviteTask(ClientCore session, Contact contact, String channelName, String num) {
        super(session);
        this.session = session;
        this.contact = contact;
        this.channel = channelName;
        this.num = num;
        // Adds one attempt per address, so a contact with no addresses leaves the list empty. The
        // raw cast relies on getAddresses holding ServerAddress elements.
        for (ServerAddress addr : (ArrayList<ServerAddress>) (ArrayList) contact.getAddresses()) {
            Attempt a = new Attempt();
            a.contact = addr;
            this.attempts.add(a);
        }
    }

    private final Contact contact;
    private final String channel;
    private final String num;
    /**
     * Set by the first error-free response and never cleared. After one success, every later
     * response also logs a success line.
     */
    private boolean sent;

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        // Every attempt uses transport kind 1, whatever the address.
        return newPacket(1);
    }

    private byte[] buildInviteBody() {
        StringBuilder call = TextBuilders.newBuilderWith("{\"").append("command").append("\":\"").append("channel_invite").append("\",\"").append("name").append("\":").append(JSONObject.quote(channel)).append(",\"").append("to").append("\":").append(JSONObject.quote(contact.getName()));
        String n = num;
        // The ph field is added only when the number is non-empty. For example, channel "team",
        // contact "bob" and number "42" give
        // {"command":"channel_invite","name":"team","to":"bob","ph":"42"}.
        if (!ImageUtils.isEmpty(n)) {
            call = TextBuilders.concatTwo(call.toString(), ",\"ph\":").append(JSONObject.quote(n));
        }
        call.append("}");
        return StringUtils.toUtf8Bytes(call.toString());
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        // Validate.
        if (attempt == null) {
            return null;
        }
        VoiceConnection transport = attempt.transport;
        if (transport == null) {
            return null;
        }

        // Build encrypted packet.
        if (LoginServerConnector.getProtocolVersion() <= 1) {
            // Protocol version 1 or lower builds the packet without the contact's media state.
            return PacketBuilder.buildEncryptedPacket(false, buildInviteBody(), authToken, transport.getProtocol(), transport.getStatusText(), host, null, null, null, null, null, false);
        } else {
            Authenticator contactInfo = contact != null ? contact.getMediaState() : null;
            if (contactInfo != null) {
                return PacketBuilder.buildEncryptedPacket(false, buildInviteBody(), authToken, transport.getProtocol(), transport.getStatusText(), host, null, null, null, null, contactInfo, false);
            } else {
                // With no media state on a newer protocol, this attempt gets no packet.
                return null;
            }
        }
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Analyze the response and report back.
        ProtocolParser packet = attempt.response;
        if ((packet != null) && (packet.getType() == 0)) {
            try {
                JSONObject json = new JSONObject(packet.getBodyString());
                // A missing error field defaults to "" and counts as success. A parse failure is
                // swallowed and leaves sent unchanged.
                String error = json.optString("error", "");
                if (error.length() == 0) {
                    sent = true;
                }
            } catch (Throwable ignored) {
            }
        }
        if (sent) {
            StringBuilder sb = TextBuilders.newBuilderWith("Sent channel invite to ").append(contact).append(" (");
            TextBuilders.logBuilderOutput(sb, attempt.contact, ")");
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // Log warning.
        StringBuilder sb2 = TextBuilders.newBuilderWith("Failed to send channel invite to ").append(contact).append(" (");
        TextBuilders.logBuilderOutput(sb2, attempt.contact, ", read error)");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        // Log warning.
        StringBuilder sb = TextBuilders.newBuilderWith("Failed to send channel invite to ").append(contact).append(" (");
        TextBuilders.logBuilderOutput(sb, attempt.contact, ", send error)");
        super.onSendError(attempt);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

}
