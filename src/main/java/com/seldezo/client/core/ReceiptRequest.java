/*
 * Builds receipt commands as JSON and wraps each in a ReceiptPacket attempt aimed at one or
 * several server addresses of a contact. prepareAttempt connects a transport to the attempt's
 * targets, and buildRequest encrypts the stored bytes with an authenticator chosen by
 * single-target or multi-target mode. Each outcome, including read and send errors, goes to the
 * subclass through onResult with the contact and item.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.UdpConnection;
import app.expiry.VoiceConnection;
import app.history.MessageItem;
import app.roster.Contact;
import app.session.ObjectArrayList;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class for sending receipts.
 */
public abstract class ReceiptRequest extends BaseConnection {
    /**
     * Internal attempt. When sending to several endpoints it has a list of targets.
     */
    private static class ReceiptPacket extends Attempt {

        public int type;
        public byte[] data;
        public MessageItem channel;
        public Contact contact2;

        /**
         * Marks an attempt built for the contact's preferred address; buildRequest then looks up
         * the authenticator by that address instead of using the contact's.
         */
        public boolean single;

        /**
         * Null while the attempt has at most one target, which is then held in the inherited
         * contact field.
         */
        public ObjectArrayList extraTargets;

        public ReceiptPacket(MessageItem channel, Contact contact, int type, byte[] data, boolean single) {
            this.channel = channel;
            contact2 = contact;
            this.type = type;
            this.data = data;
            this.single = single;
        }

        /**
         * The first target is kept in contact. A second moves both into extraTargets and clears
         * contact, and later ones are appended. For targets A, B, C: after A contact is A; after B
         * the list is [A, B] and contact is null; after C the list is [A, B, C].
         */
        public void addTarget(ServerAddress target) {
            if (extraTargets != null) {
                extraTargets.add(target);
                return;
            }

            if (contact == null) {
                contact = target;
                return;
            }

            extraTargets = new ButtonList();
            extraTargets.add(contact);
            extraTargets.add(target);
            contact = null;
        }

        @Override
        public String toString() {
            if (contact != null) {
                return contact.toString();
            }

            if (extraTargets != null) {
                return extraTargets.toString();
            }

            return "null";
        }
    }

    public ReceiptRequest(ClientCore core) {
        super(core);
    }

    /**
     * Sends a receipt to one contact.
     */
    public ReceiptRequest(ClientCore core, Contact contact, int type,
        int status, String id, long timestamp, boolean single) {
        super(core);
        enqueueReceipt(null, contact, type, status, id, timestamp, single);
    }

    /**
     * Allows to append several receipts to the queue.
     */
    public boolean enqueueReceipt(MessageItem channel, Contact contact,
        int type, int status, String msgId, long msgTime, boolean single) {
        // With no attempt list nothing can be queued, and the caller gets false.
        if (attempts == null) {
            return false;
        }

        byte[] data = null;

        // A null contact, or a type with no name, leaves data null, so the method returns false
        // before contact is dereferenced below.
        if (contact != null) {
            String typeName = statusName(type);
            if (typeName != null) {
                String statusName = "received";
                if (status == 2) {
                    statusName = "viewed";
                } else if (status == 4) {
                    statusName = "error_resend";
                } else if (status == 3) {
                    statusName = "error_fatal";
                }
                // Produces
                // {"command":"receipt","for":type,"to":name,"id":msgId,"ts":seconds,"status":name},
                // with the closing quote and brace passed as the last argument of encodeToBytes.
                StringBuilder sb = new StringBuilder("{\"");
                sb.append("command");
                sb.append("\":\"");
                sb.append("receipt");
                sb.append("\",\"");
                sb.append("for");
                sb.append("\":\"");
                sb.append(typeName);
                sb.append("\",\"");
                sb.append("to");
                sb.append("\":");
                sb.append(JSONObject.quote(contact.getName()));
                sb.append(",\"");
                sb.append("id");
                sb.append("\":");
                sb.append(JSONObject.quote(msgId));
                sb.append(",\"");
                sb.append("ts");
                sb.append("\":");
                // Milliseconds become whole seconds: a msgTime of 12999 is sent as 12.
                sb.append(msgTime / 1000);
                sb.append(",\"");
                sb.append("status");
                sb.append("\":\"");
                sb.append(statusName);
                data = TextBuilders.encodeToBytes(sb, "\"}");
            }
        }

        if (data == null) {
            return false;
        }

        boolean added = false;

        // Single mode tries only the preferred address. When the contact has none, it falls
        // through to the all-addresses branch with single false.
        if (single) {
            ServerAddress endpoint = contact.getPreferredAddress();
            if (endpoint != null) {
                ReceiptPacket attempt = new ReceiptPacket(channel, contact, type, data, true);
                attempt.addTarget(endpoint);
                attempts.add(attempt);
                added = true;
            }
        }

        if (!added) {
            ArrayList<ServerAddress> targets = (ArrayList<ServerAddress>) contact.getAddresses();
            // An empty address list leaves added false, so nothing is queued.
            if (!targets.isEmpty()) {
                ReceiptPacket attempt = new ReceiptPacket(channel, contact, type, data, false);
                for (ServerAddress target : targets) {
                    attempt.addTarget(target);
                }

                attempts.add(attempt);
                added = true;
            }
        }

        return added;
    }

    /**
     * Implemented by subclasses so they can send notifications about the outcome.
     */
    protected abstract void onResult(boolean success, Contact contact, MessageItem channel,
        String errorText);

    @Override
    protected void onResponse(Attempt a) {
        ProtocolParser response = a.response;
        String error = null;
        boolean good = false;
        try {
            // Success needs a response of type 0 whose JSON body has no error or an empty one. Any
            // exception leaves good false.
            if ((response != null) && (response.getType() == 0)) {
                JSONObject json = new JSONObject(response.getBodyString());
                // error is assigned only here, so a body that fails to parse reports failure with
                // null error text.
                error = json.optString("error", "");
                good = (error.length() == 0);
            } else {
                error = null;
                good = false;
            }
        } catch (Throwable ignored) {
        }

        if (good) {
            ReceiptPacket attempt = (ReceiptPacket) a;
            onResult(true, attempt.contact2, attempt.channel, null);
        } else {
            ReceiptPacket attempt = (ReceiptPacket) a;
            onResult(false, attempt.contact2, attempt.channel, error);
        }
    }

    @Override
    protected void onReadError(Attempt a) {
        ReceiptPacket attempt = (ReceiptPacket) a;
        onResult(false, attempt.contact2, attempt.channel, "read error");
        // The subclass hears of the failure before the base class handles the error.
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        ReceiptPacket attempt = (ReceiptPacket) a;
        onResult(false, attempt.contact2, attempt.channel, "send error");
        super.onSendError(a);
    }

    @Override
    protected VoiceConnection createTransport(Attempt a) {
        return null;
    }

    @Override
    protected VoiceConnection prepareAttempt(Attempt a) {
        // A multi-target attempt connects to all addresses at once, and a single-target one
        // connects to the inherited contact. Any non-zero result gives null.
        UdpConnection transport = newPacket(1);
        boolean connected;
        ReceiptPacket attempt = (ReceiptPacket) a;
        if (attempt.extraTargets != null) {
            connected = (transport.connectAll(attempt.extraTargets) == 0);
        } else {
            connected = (transport.connect(attempt.contact) == 0);
        }
        return connected ? transport : null;
    }

    @Override
    protected byte[] buildRequest(Attempt a) {
        if (a == null) {
            return null;
        }
        VoiceConnection transport = a.transport;
        ReceiptPacket ra = (ReceiptPacket) a;
        Authenticator auth = null;
        Contact contact = ra.contact2;
        if (transport == null) {
            return null;
        }
        // Single attempts look up the authenticator by their one target address. Others use the
        // contact's media state; a type 0 contact without one gets one built and stored on it for
        // later attempts.
        if (ra.single) {
            auth = session.getTalkSession().findAuthenticator(a.contact);
        } else {
            auth = contact.getMediaState();
            if ((auth == null) && (contact.getType() == 0)) {
                auth = session.buildContactInfo(contact);
                contact.setAuthenticator(auth);
            }
        }
        if (auth != null) {
            return PacketBuilder.buildEncryptedPacket(false, ra.data, authToken,
                transport.getProtocol(), transport.getStatusText(),
                host, session.getCurrentSpeakerName(),
                null, null, null, auth, false);
        } else {
            // Without an authenticator the receipt is not sent, and only this warning records it.
            Logger.warning("Failed to send " + statusName(ra.type) + " status to " +
                contact + " (" + a + ", no public key)");
            return null;
        }
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    /**
     * Names the type for the "for" field and the log. Any code other than the five listed gives
     * null, and enqueueReceipt then drops the receipt.
     */
    private static String statusName(int type) {
        switch (type) {
            case 1:
                return "audio";

            case 512:
                return "location";

            case 8:
                return "image";

            case 2:
                return "alert";

            case 4096:
                return "text_message";

            default:
                return null;
        }
    }
}
