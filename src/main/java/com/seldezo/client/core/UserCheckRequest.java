/*
 * Sends one check_user command for a user name. The constructor stores the name and queues a
 * single attempt. buildRequest builds the JSON on demand and sends it plain or encrypted according
 * to the account configuration. Any response ends the request, and errors are only logged.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

/**
 * Used to perform the "check username" operation.
 */
public class UserCheckRequest extends BaseConnection {
    /**
     * Builds "check user" command.
     *
     * @param name
     *     User name
     * @return JSON data to send
     */
    private static byte[] buildCheckUserPacket(String name) {
        StringBuilder content = new StringBuilder("{\"");
        content.append("command");
        content.append("\":\"");
        content.append("check_user");
        content.append("\",\"");
        content.append("username");
        content.append("\":");
        // JSONObject.quote escapes the name, so "alice" gives
        // {"command":"check_user","username":"alice"}.
        content.append(JSONObject.quote(name));
        content.append("}");
        return StringUtils.toUtf8Bytes(content.toString());
    }

    private void logFailure(String details) {
        Logger.warning("Failed to perform user check (" + details + ")");
    }

    public UserCheckRequest(ClientCore core, String username) {
        super(core);
        this.username = username;
        // Exactly one attempt is queued; buildRequest reads username each time the packet is
        // built.
        attempts.add(new Attempt());
    }

    private String username;

    @Override
    protected VoiceConnection createTransport(Attempt a) {
        return newPacket(0);
    }

    @Override
    protected byte[] buildRequest(Attempt a) {
        if (a == null) {
            logFailure("can't create packet");
            return null;
        }
        VoiceConnection transport = a.transport;
        if (transport == null) {
            logFailure("can't create connection");
            return null;
        }
        // Packed as in SubscribeRequest: plain for unencrypted accounts, otherwise encrypted with
        // the account authenticator, and no bytes when that is missing.
        if (session.getAccountConfig().isUnencrypted()) {
            return PacketBuilder.buildPlainPacket(
                false, buildCheckUserPacket(username), authToken,
                transport.getProtocol(), transport.getStatusText(),
                host, null, null,
                null, null, null,
                false
            );
        } else {
            Authenticator auth = session.getAccountConfig().getAuthenticator();
            if (auth != null) {
                return PacketBuilder.buildEncryptedPacket(
                    false, buildCheckUserPacket(username), authToken,
                    transport.getProtocol(), transport.getStatusText(),
                    host, null, null,
                    null, null, auth,
                    false
                );
            } else {
                logFailure("can't encrypt data");
                return null;
            }
        }
    }

    @Override
    protected void onResponse(Attempt a) {
        ProtocolParser response = a.response;
        // A response of type 0 is parsed and only a non-empty error is logged. Other responses are
        // logged as unrecognized.
        if ((response != null) && (response.getType() == 0)) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                String error = json.optString("error", "");
                if (!ImageUtils.isEmpty(error)) {
                    logFailure(error);
                }
            } catch (Throwable ex) {
                logFailure(TextBuilders.appendErrorDetail(ex, new StringBuilder(), "; "));
            }
        } else {
            logFailure("unrecognized response");
        }
        // Marks the request finished after every response, whatever its content.
        finished = true;
    }

    @Override
    protected void onReadError(Attempt a) {
        // Marks the request failed and logs. This override does not call the base onReadError.
        failed = true;
        logFailure("read error");
    }

    @Override
    protected void onSendError(Attempt a) {
        failed = true;
        logFailure("send error");
        super.onSendError(a);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
