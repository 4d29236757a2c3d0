/*
 * Asks the server for a channel's alert level, using the one attempt queued by the constructor.
 * The base connection gets a transport from createTransport and a packet from
 * buildRequest(Attempt), which wraps the get_channel_alert JSON in a plain packet for plain-text
 * accounts or an encrypted one when an authenticator exists. onResponse parses the reply and
 * stores the level, marking it valid only for values 0 to 3. Failures from every stage go through
 * setError, which keeps and logs the first one. Callers read the result through getLevel and
 * isLevelValid.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.ChannelWithSettings;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import org.json.JSONObject;

public class AlertLevelRequest extends BaseConnection {

    private ChannelWithSettings channel;
    /**
     * Stays -1 until a reply carries a level; it keeps the reply's value even when that value is
     * rejected, so callers must check isLevelValid before using it.
     */
    private int level = -1;
    private boolean levelValid;
    private String error;

    public AlertLevelRequest(ClientCore client, ChannelWithSettings channel) {
        super(client);
        this.channel = channel;
        // Queues the single attempt this request makes.
        attempts.add(new Attempt());
    }

    private byte[] buildRequest() {
        return StringUtils.toUtf8Bytes(TextBuilders.newBuilderWith("{\"command\":\"get_channel_alert\",\"name\":")
            .append(JSONObject.quote(channel.getName())).append("}").toString());
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    private void setError(String error) {
        // Only the first error is kept and logged; later failures within the same request are
        // ignored.
        if (this.error != null)
            return;
        this.error = error;
        LogKt.logWarning(TextBuilders.newBuilderWith("Failed to get ").append(channel)
            .append(" alert level (").append(error).append(")").toString());
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return newPacket(0);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt == null) {
            setError("can't create packet");
            return null;
        }
        VoiceConnection c = attempt.transport;
        if (c == null) {
            setError("can't create connection");
            return null;
        }
        // Plain-text accounts skip encryption; otherwise an authenticator is required, and with
        // neither the request ends with "can't encrypt data" and no packet.
        if (session.getAccountConfig().isPlainText())
            return PacketBuilder.buildPlainPacket(
                false,
                buildRequest(),
                authToken,
                c.getProtocol(),
                c.getStatusText(),
                host,
                null,
                null,
                null,
                null,
                null,
                false);
        Authenticator authenticator = session.getAccountConfig().getAuthenticator();
        if (authenticator != null)
            return PacketBuilder.buildEncryptedPacket(
                false,
                buildRequest(),
                authToken,
                c.getProtocol(),
                c.getStatusText(),
                host,
                null,
                null,
                null,
                null,
                authenticator,
                false);
        setError("can't encrypt data");
        return null;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser pp = attempt.response;
        // A reply of type 0 is the only kind accepted.
        if (pp == null || pp.getType() != 0) {
            setError("invalid response");
            return;
        }
        try {
            JSONObject json = new JSONObject(pp.getBodyString());
            // A non-empty error field wins over any level present in the same reply.
            String s = json.optString("error", "");
            if (!ImageUtils.isEmpty(s)) {
                setError(s);
                return;
            }
            level = json.optInt("level", -1);
            // Levels 0 to 3 are accepted; a reply of {"level":5}, or one without the key so optInt
            // gives -1, leaves levelValid false and logs "invalid level 5" or "invalid level -1".
            switch (level) {
                case 0: // Fall through.
                case 3: // Fall through.
                case 1: // Fall through.
                case 2:
                    levelValid = true;
                    break;
                default:
                    setError("invalid level " + level);
                    break;
            }
        }
        catch (Throwable ex) {
            // Any parse failure, including a body that is not a JSON object, is reported the same
            // way.
            setError("invalid json");
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        setError("read error");
        // The error is recorded before the base class handles the failure.
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        setError("send error");
        super.onSendError(attempt);
    }

    public int getLevel() {
        return level;
    }

    public boolean isLevelValid() {
        return levelValid;
    }

}
