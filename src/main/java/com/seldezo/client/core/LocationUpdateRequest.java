/*
 * Sends a location fix to the server as an update_location command and records why the send
 * failed, if it did. The constructor queues one attempt. buildRequest turns the LocationFix and
 * the session's delay setting into JSON and wraps it as a plain packet or an encrypted one,
 * depending on the account configuration. Each failure path sets failed and stores a short reason,
 * and only the first reason is kept; getError returns it to the caller.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.location.LocationFix;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import org.json.JSONObject;

public class LocationUpdateRequest extends BaseConnection {
    private final LocationFix location;
    /**
     * The first failure reason seen, or null while nothing has failed; later errors never
     * overwrite it.
     */
    private String error;

    public LocationUpdateRequest(ClientCore core, LocationFix location) {
        super(core);
        this.location = location;
        // A single attempt, built without a server address.
        attempts.add(new Attempt());
    }

    private void recordError(String e) {
        failed = true;
        if (error == null)
            error = e;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return newPacket(0);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        // message stays null if building the JSON throws. The "json gen error" reason then wins
        // over the "no conn" reason set further down, since only the first reason is kept.
        byte[] message = null;
        try {
            JSONObject root = null;
            root = new JSONObject();
            root.put("command", "update_location");
            JSONObject locationObj = new JSONObject();
            locationObj.put("latitude", this.location.getLatitude());
            locationObj.put("longitude", this.location.getLongitude());
            locationObj.put("accuracy", this.location.getAccuracy());
            locationObj.put("altitude", this.location.getAltitude());
            locationObj.put("speed", this.location.getSpeed());
            locationObj.put("heading", this.location.getBearing());
            locationObj.put("chargingStatus", this.location.getFixType());
            locationObj.put("batteryLevel", this.location.getBatteryLevel());
            locationObj.put("signalStrength", this.location.getSignalStrength());
            locationObj.put("createTime", this.location.getTimeSeconds());
            locationObj.put("rtt", session.getSettings().getDelay());
            locationObj.put("options", this.location.getOptions());
            // The platform field is always sent as 2.
            locationObj.put("platform", 2);
            root.put("location", locationObj);

            String json = root.toString();
            message = StringUtils.toUtf8Bytes(json);
        }
        catch (Throwable t) {
            failed = true;
            if (error == null)
                error = "json gen error";
        }
        if (attempt != null) {
            VoiceConnection conn = attempt.transport;
            if ((conn != null) && (message != null)) {
                // Plain-text accounts skip the authenticator. Otherwise the account config must
                // supply one; without it nothing is built and the reason is "no key".
                if (session.getAccountConfig().isPlainText())
                    return PacketBuilder.createPlainPacket(false, message, authToken, conn.getProtocol(), conn.getStatusText(), host, null, null, null, null, null, false);
                Authenticator auth = session.getAccountConfig().getAuthenticator();
                if (auth != null)
                    return PacketBuilder.createPacket(false, message, authToken, conn.getProtocol(), conn.getStatusText(), host, null, null, null, null, auth, false);
                failed = true;
                if (error == null)
                    error = "no key";
            }
            else {
                failed = true;
                if (error == null)
                    error = "no conn";
            }
        }
        else {
            failed = true;
            if (error == null)
                error = "no context";
        }
        return null;
    }

    /**
     * Records "can't connect" without calling the base handler.
     */
    @Override
    protected void onConnectError(Attempt attempt) {
        failed = true;
        if (error == null)
            error = "can't connect";
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser response = attempt.response;
        // A missing response, or any type other than 0, counts as "bad response".
        if (response == null || response.getType() != 0) {
            failed = true;
            if (error == null)
                error = "bad response";
        }
        else {
            try {
                JSONObject obj = new JSONObject(response.getBodyString());
                // An "error" field from the server becomes the reason. For example, a body of
                // {"error":"denied"} stores "denied" unless an earlier reason exists.
                String err = obj.optString("error", "");
                if (err.length() != 0) {
                    failed = true;
                    recordError(err);
                }
            }
            catch (Throwable ex) {
                failed = true;
                // For a body that can't be parsed, the reason is the exception's detail text,
                // built by appendErrorDetail with "; " as the separator.
                recordError(TextBuilders.appendErrorDetail(ex, new StringBuilder(), "; "));
            }
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // The base handler runs first, then the local reason is recorded.
        super.onReadError(attempt);
        failed = true;
        if (error == null)
            error = "read error";
    }

    @Override
    protected void onSendError(Attempt attempt) {
        super.onSendError(attempt);
        failed = true;
        if (error == null)
            error = "send error";
    }

    /**
     * Null means no failure has been recorded so far.
     */
    public String getError() {
        return error;
    }

    public LocationFix getLocation() {
        return location;
    }

}
