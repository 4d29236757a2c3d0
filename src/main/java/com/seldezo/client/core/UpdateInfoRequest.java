/*
 * Sends an update_info command over TCP carrying email, phone and optional payment fields, and
 * records whether it failed. The constructor stores the fields and the account auth token, and it
 * queues an attempt only when the talk session has a server address. buildRequest encrypts the
 * body, with no authenticator for primary addresses and with the active talk stream otherwise.
 * onResponse logs any error and marks the request finished, and isOk reflects the failed flag.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ImageUtils;

import app.transport.api.Authenticator;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.device.Clock;
import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

public class UpdateInfoRequest extends BaseConnection {
    public UpdateInfoRequest(ClientCore session, String email, String paypal, int paypalType, String phone) {
        super(session);

        email_ = email;
        paypal_ = null;
        paypalType_ = paypalType;
        phone_ = phone;
        secret_ = session.getAccount().getAuthToken();

        ServerAddress tunnel = session.getTalkSession().getServerAddress();
        if (tunnel != null) {
            attempts.add(new BaseConnection.Attempt(new ServerAddress(tunnel)));
        }
    }

    /* Public methods */

    public static byte[] buildBody(String email, String paypal, int paypalType, String phone, String secret) {
        // ts is the base time in whole seconds, so 1234567 gives "1234". The same string goes into
        // both the auth input and the body.
        String ts = Long.toString(Clock.getBaseTime() / 1000);
        StringBuilder auth = new StringBuilder();
        // A null email or phone becomes an empty string, here and in the body. Secret "k", email
        // "e", no phone and ts "10" give the auth input "ke10" before encoding.
        auth.append(secret).append((email == null ? "" : email)).append((phone == null ? "" : phone))
                .append(ts);
        String s = StringUtils.encode(auth.toString());
        StringBuffer json = new StringBuffer();
        json.append("{\"");
        json.append("command");
        json.append("\":\"");
        json.append("update_info");
        json.append("\",\"");
        json.append("email");
        json.append("\":");
        // JSONObject.quote escapes and quotes each value; the keys are fixed literals.
        json.append(JSONObject.quote(email == null ? "" : email));
        json.append(",\"");
        // paypal and paypal_type appear only when paypal is non-null.
        if (paypal != null) {
            json.append("paypal");
            json.append("\":");
            json.append(JSONObject.quote(paypal));
            json.append(",\"");
            json.append("paypal_type");
            json.append("\":");
            json.append(paypalType);
            json.append(",\"");
        }
        json.append("phone");
        json.append("\":");
        json.append(JSONObject.quote(phone == null ? "" : phone));
        json.append(",\"");
        json.append("ts");
        json.append("\":");
        json.append(ts);
        json.append(",\"");
        json.append("auth");
        json.append("\":");
        json.append(JSONObject.quote(s));
        json.append("}");
        return StringUtils.toUtf8Bytes(json.toString());
    }

    public boolean isOk() {
        return !super.failed;
    }

    /* BaseConnection */

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
        return new TcpConnection();
    }

    @Override
    protected byte[] buildRequest(BaseConnection.Attempt attempt) {
        if (attempt == null) {
            return null;
        }
        VoiceConnection transport = attempt.transport;
        if (transport == null) {
            return null;
        }
        // Primary addresses get an encrypted packet with a null authenticator. Other addresses
        // need the active talk stream, and without it the error is logged and null is returned.
        if (attempt.contact.isPrimary()) {
            return PacketBuilder.buildEncryptedPacket(true, buildBody(email_, paypal_, paypalType_, phone_, secret_), authToken,
                    transport.getProtocol(), transport.getStatusText(), host, null, null,
                    null, null, null, false);
        }
        Authenticator auth = session.getActiveTalkStream();
        if (auth == null) {
            Logger.logError("Can't update private info (public key is unknown)");
            return null;
        }
        return PacketBuilder.buildEncryptedPacket(true, buildBody(email_, paypal_, paypalType_, phone_, secret_), authToken,
                transport.getProtocol(), transport.getStatusText(), host, null, null,
                null, null, auth, false);
    }

    @Override
    protected void onResponse(BaseConnection.Attempt attempt) {
        String error = null;
        ProtocolParser response = attempt.response;
        // Only type 0 responses are parsed, and an empty "error" field means success.
        if (response != null && response.getType() == 0) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                error = json.optString("error", "");
            } catch(Throwable e) {
                // An unparseable body counts as an error, named by the exception class and
                // message.
                error = e.getClass().getName() + "; " + e.getMessage();
            }
        } else {
            error = "invalid response";
        }

        if (!ImageUtils.isEmpty(error)) {
            Logger.logError("Failed to update info (" + error + ")");
            super.failed = true;
        }

        // finished is set on every response, whether or not it failed.
        super.finished = true;
    }

    @Override
    protected void onReadError(BaseConnection.Attempt attempt) {
        // The failed flag is set before the base handler runs.
        super.failed = true;
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(BaseConnection.Attempt attempt) {
        super.failed = true;
        super.onSendError(attempt);
    }

    /* Instance data */

    private final String email_;
    private final String paypal_;
    private final int paypalType_;
    private final String phone_;
    private final String secret_;
}
