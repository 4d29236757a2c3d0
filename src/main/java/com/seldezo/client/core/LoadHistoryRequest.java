/*
 * Requests a contact's message history from the server and parses the reply into MessageRecord
 * objects. The constructor queues one attempt, and BaseConnection drives createTransport,
 * buildRequest and the onResponse or error hooks. Callers then read isLoaded, getResults and
 * getError. The body is a small load_history JSON command naming the channel or user, an optional
 * time range and a limit. It is wrapped in a plain or encrypted packet depending on the account
 * config. Every error path sets error_ and failed, and success sets loaded_ and finished.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.transport.api.Authenticator;
import app.transport.api.Codec;
import app.transport.api.Connection;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.history.MessageRecord;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadHistoryRequest extends BaseConnection {
    public LoadHistoryRequest(ClientCore session, Contact contact, long startTime, long stopTime, int limit) {
        super(session);

        contact_ = contact;
        startTime_ = startTime;
        stopTime_ = stopTime;
        limit_ = limit;

        // Queues a single attempt; its transport comes from createTransport.
        attempts.add(new BaseConnection.Attempt());
    }

    /* Public methods */

    public String getError() {
        return error_;
    }

    public ObjectArrayList getResults() {
        return results_;
    }

    public boolean isLoaded() {
        return loaded_;
    }

    /* BaseConnection */

    @Override
    protected int getTimeout() {
        return 60000;
    }

    @Override
    protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
        return newPacket(0);
    }

    @Override
    protected byte[] buildRequest(BaseConnection.Attempt attempt) {
        // A null attempt or transport yields null instead of a packet.
        if (attempt == null) {
            return null;
        }
        VoiceConnection transport = attempt.transport;
        if (transport == null) {
            return null;
        }
        // Plain-text accounts send without an authenticator. Otherwise the account config must
        // supply one, and if it does not, null is returned.
        if (session.getAccountConfig().isPlainText()) {
            return PacketBuilder.buildPlainPacket(false, buildRequest(), authToken,
                    transport.getProtocol(), transport.getStatusText(), host, null, null,
                    null, null, null, false);
        }
        Authenticator auth = session.getAccountConfig().getAuthenticator();
        if (auth == null) {
            return null;
        }
        return PacketBuilder.buildEncryptedPacket(false, buildRequest(), authToken,
                transport.getProtocol(), transport.getStatusText(), host, null, null,
                null, null, auth, false);
    }

    @Override
    protected void onConnectError(BaseConnection.Attempt attempt) {
        error_ = "connect error";
        super.failed = true;
    }

    @Override
    protected void onResponse(BaseConnection.Attempt attempt) {
        ProtocolParser response = attempt.response;
        // Only response type 0 is parsed; a null response or any other type fails with "unknown
        // response".
        if (response == null || response.getType() != 0) {
            error_ = "unknown response";
            super.failed = true;
            return;
        }

        try {
            JSONObject json = new JSONObject(response.getBodyString());
            // A non-empty "error" field fails the request with that text and skips the messages
            // array.
            String error = json.optString("error", "");
            if (!ImageUtils.isEmpty(error)) {
                fail(error);
                return;
            }
            JSONArray messages = json.getJSONArray("messages");
            for (int index = 0; index < messages.length(); index++) {
                JSONObject item = messages.getJSONObject(index);
                // The server ts is scaled by 1000, so 42 becomes 42000.
                long ts = 1000 * item.getLong("ts");
                String sender = item.getString("sender");
                String type = item.getString("type");
                String codecName = item.optString("codec");
                byte[] codecHeader = Analytics.getConnection().toBytes(item.optString("codec_header"));
                int duration = item.optInt("duration");
                String mkey = item.optString("mkey");

                Codec codec = null;
                // A codec is opened only when mkey is non-empty. If mkey is not all hex, key stays
                // null and openCodec receives null.
                if (!ImageUtils.isEmpty(mkey)) {
                    byte[] key = null;
                    Connection conn = Analytics.getConnection();
                    // The message key arrives as a hex string
                    if (mkey != null && mkey.length() > 0 && StringUtils.isHex(mkey, 0, mkey.length())) {
                        int len = mkey.length();
                        key = new byte[len / 2];
                        // Each pair of hex digits becomes one byte: "1f" gives (1 << 4) + 15 = 31.
                        for (int i = 0; i < len; i += 2) {
                            key[i / 2] = (byte)((Character.digit(mkey.charAt(i), 16) << 4)
                                    + Character.digit(mkey.charAt(i + 1), 16));
                        }
                    }
                    codec = conn.openCodec(key);
                }

                String textType = item.optString("media");
                String text = item.optString("text");
                String picType = item.optString("ct");
                String pic = item.optString("s");
                long picTS = item.optLong("tts");
                String picThumb = item.optString("media_thumb");

                long pvid = item.getLong("rid");
                // For channels, priority defaults to 1 and recipients come from the reply,
                // defaulting to 0. For other contacts, priority is 0 and recipients is 1.
                int prio = contact_ instanceof ChannelWithSettings ? item.optInt("level", 1) : 0;
                int recipients = contact_ instanceof ChannelWithSettings ? item.optInt("recipients") : 1;

                results_.add(new MessageRecord(ts, sender, null, type, codecName, codecHeader,
                        duration, -1, codec, textType, text, picType, pic, picTS, picThumb,
                        pvid, prio, recipients));
            }
            // Set only after every entry has parsed. An exception partway leaves earlier records
            // in results_ while loaded_ stays false.
            loaded_ = true;
            super.finished = true;
        } catch(Throwable e) {
            // Any exception, including a missing required field such as rid or sender, fails with
            // the exception class name and message.
            fail(e.getClass().getName() + "; " + e.getMessage());
        }
    }

    @Override
    protected void onReadError(BaseConnection.Attempt attempt) {
        error_ = "read error";
        super.failed = true;
    }

    @Override
    protected void onSendError(BaseConnection.Attempt attempt) {
        error_ = "send error";
        super.failed = true;
    }

    /* Private methods */

    private byte[] buildRequest() {
        // Builds the JSON by hand; each append leaves an opening quote for the next key, so the
        // text always closes with the limit field. For a channel "news" with start 0, stop 5 and
        // limit 20 it gives {"command":"load_history","channel":"news","stop":5,"limit":20}.
        StringBuilder json = new StringBuilder("{\"command\":\"load_history\",\"");
        if (contact_.isChannel()) {
            json.append("channel");
            json.append("\":\"");
            json.append(contact_.getName());
            json.append("\",\"");
        } else if (contact_.getType() == 0) {
            json.append("user");
            json.append("\":\"");
            json.append(contact_.getName());
            json.append("\",\"");
        }
        // A zero or negative start or stop is left out, which leaves that end of the range open.
        if (startTime_ > 0) {
            json.append("start");
            json.append("\":");
            json.append(startTime_);
            json.append(",\"");
        }
        if (stopTime_ > 0) {
            json.append("stop");
            json.append("\":");
            json.append(stopTime_);
            json.append(",\"");
        }
        json.append("limit");
        json.append("\":");
        json.append(limit_);
        json.append("}");
        return StringUtils.toUtf8Bytes(json.toString());
    }

    /**
     * Shared by the server-error and exception paths in onResponse.
     */
    private void fail(String error) {
        error_ = error;
        super.failed = true;
    }

    /* Instance data */

    private final Contact contact_;
    private final long startTime_;
    private final long stopTime_;
    private final int limit_;
    /**
     * Records accumulate here; nothing in this class clears the list.
     */
    private final ObjectArrayList results_ = new ButtonList();
    private boolean loaded_;
    private String error_;
}
