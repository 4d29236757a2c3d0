package com.seldezo.client.core;

import android.os.SystemClock;

import com.seldezo.platform.ImageUtils;

import app.expiry.ConnectionQuality;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.transport.api.Authenticator;
import app.text.TextBuilders;

import org.json.JSONObject;

/**
 * Base for single-attempt JSON requests to the server. Subclasses supply the payload. This class
 * chooses plain or encrypted framing and records success, error text and latency.
 */
public abstract class ServerRequestTask extends BaseConnection {
    private String error;
    private long startTime;
    private boolean succeeded;

    protected ServerRequestTask(ClientCore client) {
        super(client);
        this.attempts.add(new Attempt());
    }

    protected abstract byte[] buildPayload();

    /**
     * Reports the milliseconds since prepareAttempt for answered requests, and -1 for read or send
     * errors. Nothing is reported when there is no settings object.
     */
    private void recordLatency(boolean success) {
        ConnectionQuality status = this.session.getSettings();
        if (status != null) {
            int delay;

            if (success) {
                delay = (int) (SystemClock.elapsedRealtime() - startTime);
            } else {
                // Failed requests are reported with -1
                delay = -1;
            }

            status.onLatency(delay);
        }

    }

    @Override
    protected VoiceConnection prepareAttempt(Attempt attempt) {
        // Timed per attempt, so the latency covers only the latest attempt.
        this.startTime = SystemClock.elapsedRealtime();
        return super.prepareAttempt(attempt);
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return this.newPacket(0);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        byte[] data = null;

        // The do/while(false) lets each check break out to the single return.
        do {
            if (attempt == null) {
                this.error = "can't create packet";
                break;
            }

            VoiceConnection packet = attempt.transport;
            if (packet == null) {
                this.error = "can't create connection";
                break;
            }

            // Unencrypted accounts send plain packets. Otherwise the account's public key is
            // required, and without it null is returned with "can't encrypt data".
            if (this.session.getAccountConfig().isUnencrypted()) {
                data = PacketBuilder.buildPlainPacket(false, this.buildPayload(), this.authToken, packet.getProtocol(), packet.getStatusText(), this.host, null, null, null, null, null, false);
                break;
            }

            Authenticator crypto = this.session.getAccountConfig().getPublicKey();
            if (crypto != null) {
                data = PacketBuilder.buildEncryptedPacket(false, this.buildPayload(), this.authToken, packet.getProtocol(), packet.getStatusText(), this.host, null, null, null, null, crypto, false);
                break;
            }

            this.error = "can't encrypt data";
        } while (false);

        return data;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Any response counts as answered for latency, even an error reply.
        this.recordLatency(true);
        ProtocolParser response = attempt.response;
        // Cleared first, so it is set again only when the reply carries an error or cannot be
        // parsed.
        attempt.failedFlag = false;
        String error = "unrecognized response";
        if (response != null && response.getType() == 0) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                error = json.optString("error", "");
                if (ImageUtils.isEmpty(error)) {
                    this.succeeded = true;
                    return;
                }
                this.error = error;
            } catch (Throwable e) {
                error = TextBuilders.appendErrorDetail(e, new StringBuilder(), "; ");
            }
        }
        this.error = error;
        this.failed = true;
        attempt.failedFlag = true;
    }

    @Override
    protected void onReadError(Attempt attempt) {
        this.recordLatency(false);
        this.failed = true;
        attempt.failedFlag = true;
        this.error = "read error";
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        this.recordLatency(false);
        this.failed = true;
        attempt.failedFlag = true;
        this.error = "send error";
        super.onSendError(attempt);
    }

    public String getError() {
        return this.error;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
