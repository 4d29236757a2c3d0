/*
 * Base class for single-shot JSON commands sent to the session server. A subclass supplies the
 * JSON body through buildRequest(), and this class wraps it in a plain or encrypted packet, sends
 * it with a 5 second timeout and times the round trip. The result is either the parsed response
 * object or an error message, and the latency, or -1 on failure, is reported to the connection
 * quality settings.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.expiry.ConnectionQuality;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public abstract class JsonCommandRequest extends BaseConnection {

    protected JsonCommandRequest(ClientCore core) {
        super(core);
        // Every command uses exactly one attempt, created here in the constructor.
        attempts.add(new Attempt());
    }

    private JSONObject response;
    public JSONObject getResponse() {
        return response;
    }

    private String errorMessage;
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Called while the packet is built, each time an attempt is sent, and must return the UTF-8
     * JSON body of the command.
     */
    protected abstract byte[] buildRequest();

    private long startTime;

    /**
     * Measures from the start of the latest attempt, and failures are reported as -1 instead of an
     * elapsed time.
     */
    private void reportTiming(boolean success) {
        ConnectionQuality q = session.getSettings();
        if (q != null) {
            int latency = -1;
            if (success) {
                latency = (int)(SystemClock.elapsedRealtime() - startTime);
            }
            q.onLatency(latency);
        }
    }

    @Override
    protected VoiceConnection prepareAttempt(Attempt a) {
        // The clock is reset on each attempt so that the reported latency covers only the latest
        // try.
        startTime = SystemClock.elapsedRealtime();
        return super.prepareAttempt(a);
    }

    @Override
    protected VoiceConnection createTransport(Attempt a) {
        return newPacket(0);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected byte[] buildRequest(Attempt a) {
        byte[] data = null;
        if (a != null) {
            VoiceConnection c = a.transport;
            if (c != null) {
                // The account configuration decides between a plain packet and one encrypted with
                // the stored server key.
                if (session.getAccountConfig().isUnencrypted()) {
                    data = PacketBuilder.buildPlainPacket(false, buildRequest(), authToken, c.getProtocol(), c.getStatusText(), host, null, null, null, null, null, false);
                }
                else {
                    Authenticator sac = session.getAccountConfig().getServerKey();
                    if (sac != null) {
                        data = PacketBuilder.buildEncryptedPacket(false, buildRequest(), authToken, c.getProtocol(), c.getStatusText(), host, null, null, null, null, sac, false);
                    }
                    else {
                        // A null return together with this message means the command is not sent.
                        errorMessage = "can't encrypt data";
                    }
                }
            }
            else {
                errorMessage = "can't create connection";
            }
        }
        else {
            errorMessage = "can't create packet";
        }

        return data;
    }

    @Override
    protected void onReadError(Attempt a) {
        reportTiming(false);
        failed = true;
        errorMessage = "read error";
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        reportTiming(false);
        errorMessage = "send error";
        super.onSendError(a);
    }

    @Override
    protected void onResponse(Attempt a) {
        reportTiming(true);

        ProtocolParser packet = a.response;
        // The flag is cleared first so that it is set again only when this response is rejected.
        a.failedFlag = false;
        if ((packet != null) && (packet.getType() == 0)) {
            String message = null;
            try {
                JSONObject r = new JSONObject(packet.getBodyString());
                message = r.optString("error", "");
                // A missing or empty "error" field counts as success; the whole object is kept as
                // the response and the failure flags are not set.
                if (ImageUtils.isEmpty(message)) {
                    response = r;
                    return;
                }
            }
            catch (Throwable e) {
                // A body that cannot be parsed gives the exception's details as the error message.
                message = TextBuilders.appendErrorDetail(e, new StringBuilder(), "; ");
            }

            errorMessage = message;
        }
        else {
            errorMessage = "unrecognized response";
        }

        // Reached for any rejected response, whether an "error" field, a parse failure or an
        // unexpected packet type.
        failed = true;
        a.failedFlag = true;
    }

}
