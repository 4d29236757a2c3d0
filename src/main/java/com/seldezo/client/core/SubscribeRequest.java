/*
 * Subscribes to status updates for a contact by sending JSON commands one at a time from a queue.
 * The public constructor builds at most one subscribe command, for contact types 0, 1 or 3, queues
 * it and calls sendNext, which turns the head of the queue into an attempt. Each successful
 * response sends the next queued packet, and a failure stops the chain and marks the request and
 * the attempt failed. Packets go plain or encrypted according to the account configuration.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class SubscribeRequest extends BaseConnection {
    private static int GRACEFUL_TOTAL_TIMEOUT = 20 * 1000;

    public SubscribeRequest(ClientCore core, Contact contact, int capabilities) {
        super(core);
        queue = new ButtonList();

        if (contact != null) {
            int contactType = contact.getType();

            // Other contact types queue nothing, so sendNext finds an empty queue and no attempt
            // is made.
            if (contactType == 0 || contactType == 1 || contactType == 3) {
                byte[] data = null;
                StringBuilder item = new StringBuilder("{\"");
                item.append("command");
                item.append("\":\"");
                item.append("subscribe");
                item.append("\",\"");
                item.append("final_part");
                item.append("\":true");
                item.append(",\"");
                boolean isChannel = contact.isChannel();
                // For channels, capability bit 0x10 adds read_only and bit 0x20 adds status_only
                // before the channels key. Non-channels use users when authorized and
                // awaiting_auth otherwise.
                if (isChannel) {
                    if ((capabilities & 0x10) != 0) {
                        item.append("read_only");
                        item.append("\":true,\"");
                    }
                    if ((capabilities & 0x20) != 0) {
                        item.append("status_only");
                        item.append("\":true,\"");
                    }
                    item.append("channels");
                } else if (contact.isAuthorized()) {
                    item.append("users");
                } else {
                    item.append("awaiting_auth");
                }
                String hash = null;
                if (contact instanceof ChannelWithSettings) {
                    hash = ((ChannelWithSettings) contact).getSignedPasswordHash(authToken);
                }
                // With a signed password hash the list holds a name-hash pair, otherwise just the
                // name. A channel "news" with capabilities 0x30 and no hash gives
                // {"command":"subscribe","final_part":true,"read_only":true,"status_only":true,"channels":["news"]}.
                if (!ImageUtils.isEmpty(hash)) {
                    item.append("\":[[");
                    item.append(JSONObject.quote(contact.getName()));
                    item.append(",");
                    item.append(JSONObject.quote(hash));
                    item.append("]]}");
                } else {
                    item.append("\":[");
                    item.append(JSONObject.quote(contact.getName()));
                    item.append("]}");
                }
                data = StringUtils.toUtf8Bytes(item.toString());
                if (data != null) {
                    queue.add(data);
                    // A queued channel is set to status 6, and the core, when present, is told of
                    // the change.
                    if (contact.isChannel()) {
                        contact.setStatus(6);
                        if (core != null) {
                            core.notifyContactChanged(contact);
                        }
                    }
                }
            }
        }
        sendNext();
    }

    protected static class SubscribePacket extends Attempt {
        public byte[] packet;
    }

    protected ObjectArrayList queue;

    /**
     * Leaves queue null, so sendNext does nothing until a subclass sets the queue.
     */
    protected SubscribeRequest(ClientCore core) {
        super(core);
        queue = null;
    }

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
        // Unencrypted accounts send the command as a plain packet. Otherwise the account
        // authenticator encrypts it, and without one the attempt gets no request bytes.
        if (session.getAccountConfig().isUnencrypted()) {
            return PacketBuilder.buildPlainPacket(
                false, ((SubscribePacket) a).packet, authToken,
                transport.getProtocol(), transport.getStatusText(),
                host, null, null, null,
                null, null, false
            );
        } else {
            Authenticator auth = session.getAccountConfig().getAuthenticator();
            if (auth != null) {
                return PacketBuilder.buildEncryptedPacket(
                    false, ((SubscribePacket) a).packet, authToken,
                    transport.getProtocol(), transport.getStatusText(),
                    host, null, null, null,
                    null, auth, false
                );
            } else {
                logFailure("can't encrypt data");
                return null;
            }
        }
    }

    @Override
    protected void onResponse(Attempt a) {
        // Cleared first, so only the failure paths below set it again.
        a.failedFlag = false;
        ProtocolParser response = a.response;
        if ((response != null) && (response.getType() == 0)) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                String error = json.optString("error", "");
                // An empty error moves on to the next queued packet; sendNext also clears failed
                // and finished.
                if (ImageUtils.isEmpty(error)) {
                    sendNext();
                    return;
                }
                logFailure(error);
            } catch (Throwable ex) {
                logFailure(TextBuilders.appendErrorDetail(ex, new StringBuilder(), "; "));
            }
        } else {
            logFailure("unrecognized response");
        }
        // Reached on an error in the body, a parse exception or an unrecognized response. The rest
        // of the queue is left unsent.
        failed = true;
        a.failedFlag = true;
    }

    @Override
    protected void onReadError(Attempt a) {
        failed = true;
        a.failedFlag = true;
        logFailure("read error");
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        failed = true;
        a.failedFlag = true;
        logFailure("send error");
        super.onSendError(a);
    }

    @Override
    protected int getTimeout() {
        return GRACEFUL_TOTAL_TIMEOUT;
    }

    /**
     * Queues the next pending subscription packet, if any.
     */
    protected void sendNext() {
        // Does nothing when there is no attempt list or no queued packet. Otherwise packets leave
        // the queue first in, first out, one per call.
        if ((attempts == null) || (queue == null) || (queue.size() < 1)) {
            return;
        }
        SubscribePacket item = new SubscribePacket();
        item.packet = (byte[]) queue.get(0);
        queue.remove(0);
        attempts.add(item);
        failed = false;
        finished = false;
    }

    protected void logFailure(String details) {
        Logger.warning("Failed to subscribe to statuses (" + details + ")");
    }
}
