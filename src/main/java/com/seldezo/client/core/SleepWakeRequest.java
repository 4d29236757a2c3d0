/*
 * Sends a "sleep" or "wake" command and reports the round-trip latency to the session's
 * ConnectionQuality settings.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.expiry.ConnectionQuality;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.text.TextBuilders;

import org.json.JSONObject;

public class SleepWakeRequest extends RawCommandRequest {
    public SleepWakeRequest(ClientCore client, boolean sleep) {
        super(client, sleep ? "sleep" : "wake");
    }

    private long startTime;

    @Override
    protected VoiceConnection prepareAttempt(Attempt attempt) {
        // The start time is taken as each attempt is prepared, so the latency covers both sending
        // and the reply.
        startTime = SystemClock.elapsedRealtime();
        return super.prepareAttempt(attempt);
    }

    private void reportLatency(boolean success) {
        ConnectionQuality settings = session.getSettings();
        if (settings != null) {
            // Failures report -1 instead of a time; nothing is reported when the session has no
            // settings.
            int latency = success ? (int) (SystemClock.elapsedRealtime() - startTime) : -1;
            settings.onLatency(latency);
        }
    }

    /**
     * Overridden with an empty body, so nothing runs here when reading starts.
     */
    @Override
    protected void onReadStarted(Attempt attempt) {
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser response = attempt.response;
        // Only a type 0 response with no "error" field finishes the request and reports latency. A
        // server error, a parse exception or any other response marks it failed without a latency
        // report.
        if (response != null && response.getType() == 0) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                String error = json.optString("error", "");
                if (error.length() == 0) {
                    finished = true;
                    reportLatency(true);
                } else {
                    errorMessage = error;
                    failed = true;
                }
                return;
            } catch (Throwable e) {
                // The exception is turned into text and stored through setError, which also marks
                // the request failed.
                setError(TextBuilders.appendErrorDetail(e, new StringBuilder(), "; "));
                return;
            }
        }
        errorMessage = "unknown response";
        failed = true;
    }

    @Override
    protected void onReadError(Attempt attempt) {
        errorMessage = "read error";
        failed = true;
        reportLatency(false);
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        errorMessage = "send error";
        failed = true;
        reportLatency(false);
        super.onSendError(attempt);
    }

    private void setError(String error) {
        errorMessage = error;
        failed = true;
    }

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
