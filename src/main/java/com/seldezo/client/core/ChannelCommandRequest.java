/*
 * Sends one channel administration command about a user to the channel's server as an encrypted
 * JSON packet: block, moderator, admin, trusted, mute or kick changes. The constructor builds the
 * payload and queues a single attempt only when both the channel's default address and its public
 * key are known; otherwise it queues nothing and records why in errorMessage. The base connection
 * then calls createTransport and buildRequest for that attempt and reports back through onResponse
 * or the read and send error hooks. Those hooks set failed, finished, checkingError and
 * errorMessage for the caller to inspect.
 */
package com.seldezo.client.core;

import app.roster.ChannelWithSettings;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.transport.api.Authenticator;
import app.device.Clock;
import app.text.TextBuilders;

import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

public class ChannelCommandRequest extends BaseConnection {

    /**
     * Same as the five-argument form with a duration of zero, so no duration or release fields are
     * sent.
     */
    public ChannelCommandRequest(ClientCore client, ChannelWithSettings channel, int command, String username) {
        this(client, channel, command, username, 0);
    }

    public ChannelCommandRequest(ClientCore client, ChannelWithSettings channel, int command, String username, long duration) {
        super(client);

        String action = null;
        // Maps the numeric command to the protocol action name; an unrecognised value, such as 0
        // or 12, yields an empty action string that is still sent.
        switch (command) {
            case 1:
                action = "channel_block";
                break;
            case 2:
                action = "channel_unblock";
                break;
            case 3:
                action = "add_moderator";
                break;
            case 4:
                action = "remove_moderator";
                break;
            case 5:
                action = "add_admin";
                break;
            case 6:
                action = "remove_admin";
                break;
            case 7:
                action = "add_trusted";
                break;
            case 8:
                action = "remove_trusted";
                break;
            case 9:
                action = "channel_mute";
                break;
            case 10:
                action = "channel_unmute";
                break;
            case 11:
                action = "channel_kick";
                break;
            default:
                action = "";
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append("command");
        sb.append("\":\"");
        sb.append(action);
        sb.append("\",\"");
        sb.append("username");
        sb.append("\":");
        // quote escapes the username and wraps it in quotes, so quotes or backslashes in the name
        // cannot break the JSON.
        sb.append(JSONObject.quote(username));

        // Duration is given in milliseconds and sent in seconds, and release is the clock's base
        // time plus the duration, also divided by 1000. Example: a duration of 90000 sends 90, and
        // release is 90 seconds past the base time.
        if (duration > 0) {
            sb.append(",\"");
            sb.append("duration");
            sb.append("\":");
            sb.append(duration / 1000);
            sb.append(",\"");
            sb.append("release");
            sb.append("\":");
            sb.append((Clock.getBaseTime() + duration) / 1000);
        }

        // The trailing "}" closes the JSON object opened above.
        payload = TextBuilders.encodeToBytes(sb, "}");
        ServerAddress contact = channel != null ? channel.getDefaultAddress() : null;
        if (contact != null) {
            publicKey = channel.getPublicKey();
            // buildRequest encrypts with this key, so without it no attempt is queued and
            // errorMessage explains why.
            if (publicKey != null) {
                Attempt a = new Attempt();
                a.contact = contact;
                attempts.add(a);
            } else {
                errorMessage = "public key is unknown";
            }
        } else {
            errorMessage = "location is unknown";
        }
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return newPacket(1);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        byte[] result = null;

        // A missing attempt or transport yields a null request and sets errorMessage instead.
        if (attempt != null) {
            VoiceConnection transport = attempt.transport;
            if (transport != null) {
                result = PacketBuilder.buildEncryptedPacket(
                        false,
                        payload,
                        authToken,
                        transport.getProtocol(),
                        transport.getStatusText(),
                        host,
                        null,
                        null,
                        null,
                        null,
                        publicKey,
                        false);
            } else {
                errorMessage = "no connection";
            }
        } else {
            errorMessage = "unknown error";
        }

        return result;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Set first so that every response, good or bad, ends the request; only a type 0 response
        // with no "error" field clears checkingError.
        finished = true;

        ProtocolParser response = attempt.response;
        if (response == null || response.getType() != 0) {
            errorMessage = "bad response";
            return;
        }

        try {
            JSONObject json = new JSONObject(response.getBodyString());
            String error = json.optString("error", "");
            if (error.length() > 0) {
                errorMessage = error;
            } else {
                checkingError = false;
            }
        } catch (Throwable e) {
            errorMessage = "bad json: " + e;
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        failed = true;
        errorMessage = "read error";
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        failed = true;
        errorMessage = "send error";
        super.onSendError(attempt);
    }

    protected boolean checkingError = true;

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    private byte[] payload;

    private Authenticator publicKey;

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
