/*
 * Sends one text message to a user, queuing one attempt per chosen address for the base
 * connection. The constructor encodes the JSON body once and picks addresses from the contact's
 * status: an alternate address when allowed and present, otherwise the contact's listed addresses,
 * filtered when cloud delivery is required. buildRequest picks the authenticator per attempt, the
 * talk server's key for the alternate route or the contact's own otherwise, and seals the stored
 * body with it and the codec key. Replies and errors set sent and error, which callers read
 * through wasSent and getError.
 */
package com.seldezo.client.core;

import com.seldezo.client.accounts.AccountDisplayName;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;

import com.seldezo.client.core.analytics.AnalyticsKt;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.roster.User;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import org.json.JSONObject;

public class TextMessageRequest extends BaseConnection {

    /**
     * The encoded JSON body, built once and reused for every attempt.
     */
    private final byte[] packet;
    private final User contact;
    /**
     * Passed with the authenticator to every packet build.
     */
    private final Codec key;
    private final Labeled author;
    /**
     * Set by any successful reply; later failures on other attempts don't clear it.
     */
    private boolean sent;
    /**
     * Holds the outcome of the latest attempt; a successful reply leaves it as the empty string.
     */
    private String error;
    /**
     * True when the alternate address was chosen; buildRequest then uses the talk server's key.
     */
    private boolean viaAlternate;

    public TextMessageRequest(ClientCore client, User contact, String subject, Codec key, boolean requireCloud, String id, long timestamp, boolean textAlternate, Labeled author) {
        super(client);
        this.contact = contact;
        this.key = key;
        this.author = author;
        // The talk state value serves as both id and message_id in the body.
        int messageId = session.getTalkState().getState();
        // The timestamp is sent in whole seconds by integer division, so 1999 ms becomes 1.
        packet = StringUtils.toUtf8Bytes(TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "text_message", "\",\"")
            .append("message").append("\":").append(JSONObject.quote(subject))
            .append(",\"").append("to").append("\":").append(JSONObject.quote(contact.getName()))
            .append(",\"").append("id").append("\":").append(messageId)
            // The body reaches the addressee sealed, as written: his app tells this sender's texts apart by its message_id.
            .append(",\"").append("message_id").append("\":").append(messageId)
            .append(",\"").append("uid").append("\":").append(JSONObject.quote(id))
            .append(",\"").append("author_full_name").append("\":").append(JSONObject.quote(AnalyticsKt.getFullName((AccountDisplayName)author)))
            .append(",\"").append(viaAlternate ? "timestamp" : "sts").append("\":").append(timestamp / 1000).append("}").toString()
        );
        int queued = 0;
        StringBuilder addrStr = new StringBuilder();
        int status = contact.getStatus();
        // Only statuses 1 to 5 queue anything; any other status leads to the offline warning
        // below.
        if ((status == 1) || (status == 2) || (status == 4) || (status == 3) || (status == 5)) {
            ServerAddress altAddress = null;
            // Status 1 never takes the alternate address and also skips the cloud filter below.
            if (status == 1) {
                addrStr.append(" through offline location");
            }
            else if (textAlternate && !contact.isOfflineOnly()) {
                altAddress = contact.getAlternateAddress();
                if (altAddress != null) {
                    viaAlternate = true;
                    addrStr.append(" through alternate location");
                }
                else
                    addrStr.append(" directly at");
            }
            else
                addrStr.append(" directly at");
            if (altAddress != null) {
                Attempt attempt = new Attempt();
                attempt.contact = altAddress;
                attempts.add(attempt);
                queued++;
                addrStr.append(" [TCP ");
                addrStr.append(attempt.contact);
                addrStr.append("]");
            }
            else {
                addrStr.append(" [");
                for (ServerAddress address : contact.getAddresses()) {
                    // When direct delivery isn't allowed and cloud is required, only priority 30
                    // addresses are queued; addresses with priorities 10 and 30 queue just the
                    // second.
                    if (!contact.isDirectAllowed() && requireCloud && (status != 1)) {
                        if (address.getPriority() != 30)
                            continue;
                    }
                    Attempt attempt = new Attempt();
                    attempt.contact = address;
                    attempts.add(attempt);
                    queued++;
                    // The separator follows the count of queued addresses, so skipped ones leave
                    // no stray comma in the log.
                    addrStr.append(queued == 1 ? "" : ", ");
                    addrStr.append("TCP ");
                    addrStr.append(attempt.contact);
                }
                addrStr.append("]");

            }
        }
        // queued is 0 for an unhandled status or when the filter removed every address.
        if (queued > 0)
            LogKt.logVerbose("Sending encrypted text message to " + contact + addrStr);
        else
            LogKt.logWarning("Can't send text message to offline " + contact);
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return newPacket(3);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt == null)
            return null;
        VoiceConnection connection = attempt.transport;
        Contact contact = this.contact;
        if ((connection == null) || (contact == null))
            return null;
        Authenticator auth = null;
        // The key source follows the choice made in the constructor, so every attempt of one
        // request uses the same kind of key.
        if (viaAlternate) {
            ServerSession talk = session.getTalkSession();
            auth = talk.getServerKey(attempt.contact);
        }
        else {
            auth = contact.getMediaState();
            // When the contact has none, one is built and stored on the contact, so later messages
            // reuse it.
            if (auth == null) {
                auth = session.buildContactInfo(contact);
                contact.setAuthenticator(auth);
            }
        }
        // Without an authenticator this attempt gets no packet, and only a log line records it.
        if (auth == null) {
            TextBuilders.logBuilderOutput(
                new StringBuilder("Failed to send text message to ").append(contact).append(" ("), attempt.contact, ", no public key)");
            return null;
        }
        return PacketBuilder.buildPacketWithOptions(
            false,
            packet,
            authToken,
            connection.getProtocol(),
            connection.getStatusText(),
            true,
            host,
            session.getCurrentSpeakerName(),
            null,
            null,
            null,
            auth,
            key,
            false);
    }

    @Override
    protected void onResponse(Attempt attempt) {
        boolean success = false;
        ProtocolParser pp = attempt.response;
        // Any reply other than type 0 fails; a parsed reply succeeds only with an empty error
        // field.
        if ((pp == null) || (pp.getType() != 0))
            error = "unrecognized content";
        else {
            try {
                JSONObject json = new JSONObject(pp.getBodyString());
                error = json.optString("error", "");
                json.optLong("rid"); // not used
                if (error.length() == 0)
                    success = true;
            }
            catch (Throwable ex) {
                error = "can't parse";
            }
        }
        // A failure leaves sent as it was, so a success on an earlier attempt still counts.
        if (success) {
            sent = true;
            TextBuilders.logBuilderOutput(
                TextBuilders.newBuilderWith("Sent text message to ").append(contact).append(" ("), attempt.contact, ")");
        }
        else
            LogKt.logVerbose(TextBuilders.newBuilderWith("Failed to send text message to ").append(contact)
                .append(" (").append(attempt.contact).append(", error: ").append(error).append(")").toString());
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // The error is recorded and logged before the base handler runs.
        error = "read error";
        TextBuilders.logBuilderOutput(
            TextBuilders.newBuilderWith("Failed to send text message to ").append(contact).append(" ("), attempt.contact, ", read error)");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        error = "send error";
        TextBuilders.logBuilderOutput(
            TextBuilders.newBuilderWith("Failed to send text message to ").append(contact).append(" ("), attempt.contact, ", send error)");
        super.onSendError(attempt);
    }

    public String getError() {
        return error;
    }

    /**
     * True if any attempt got an error-free reply.
     */
    public boolean wasSent() {
        return sent;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

}
