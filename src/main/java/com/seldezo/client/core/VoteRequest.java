package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends a user's vote when they review an image.
 */
public class VoteRequest extends BaseConnection {

    /**
     * contact is assigned first. A null channel or empty message id then leaves no attempts, so
     * nothing is sent.
     */
    public VoteRequest(ClientCore core, ChannelWithSettings channel, String messageId, int likeCount) {
        super(core);
        contact = channel;
        if ((channel == null) || ImageUtils.isEmpty(messageId)) {
            return;
        }
        StringBuilder sb = new StringBuilder("{\"");
        sb.append("command");
        sb.append("\":\"");
        sb.append("vote");
        sb.append("\",\"");
        sb.append("vid");
        sb.append("\":");
        sb.append(JSONObject.quote(messageId));
        sb.append(",\"");
        sb.append("action");
        sb.append("\":\"");
        String action;
        // Zero removes the vote, any positive value likes and any negative value unlikes, for
        // example -3 is sent as unlike.
        if (likeCount == 0) {
            action = "remove";
        } else {
            if (likeCount > 0) {
                action = "like";
            } else {
                action = "unlike";
            }
        }
        sb.append(action);
        sb.append("\"}");
        requestBytes = StringUtils.toUtf8Bytes(sb.toString());

        // One attempt per non-null channel endpoint, and every attempt sends the same
        // requestBytes.
        ArrayList<ServerAddress> addresses = (ArrayList<ServerAddress>) (ArrayList) channel.getAddresses();
        for (ServerAddress address : addresses) {
            if (address != null) {
                Attempt attempt = new Attempt();
                attempt.contact = address;
                attempts.add(attempt);
            }
        }
    }

    private final ChannelWithSettings contact;
    private byte[] requestBytes;

    private boolean reviewed;
    private int likeCount;
    private int unlikeCount;
    private int voteCount;

    private String errorText;

    @Override
    protected VoiceConnection createTransport(Attempt a) {
        return newPacket(1);
    }

    @Override
    protected byte[] buildRequest(Attempt a) {
        if (a == null) {
            return null;
        }
        VoiceConnection transport = a.transport;
        Contact contact = this.contact;
        if ((transport == null) || (contact == null)) {
            return null;
        }
        // A missing key is built once for type 0 contacts and stored on the contact for later
        // requests.
        Authenticator auth = contact.getMediaState();
        if ((auth == null) && (contact.getType() == 0)) {
            auth = session.buildContactInfo(contact);
            contact.setAuthenticator(auth);
        }
        if (auth != null) {
            return PacketBuilder.buildEncryptedPacket(
                false, requestBytes, authToken,
                transport.getProtocol(), transport.getStatusText(),
                host, session.getCurrentSpeakerName(), null,
                null, null, auth, false
            );
        } else {
            // Without a key this attempt sends nothing and only the failure is logged.
            TextBuilders.logBuilderOutput(
                TextBuilders.newBuilderWith("Failed to send a vote to ")
                    .append(this.contact)
                    .append(" ("),
                a.contact,
                ", no public key)"
            );
            return null;
        }
    }

    @Override
    protected void onResponse(Attempt a) {
        // On success the counts come from like, unlike and votes, each 0 when absent. With several
        // endpoints the last successful response sets the counts.
        boolean success = false;
        ProtocolParser response = a.response;
        if ((response != null) && (response.getType() == 0)) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                // errorText is overwritten by every response and error, so it holds the latest
                // attempt's outcome.
                errorText = json.optString("error", "");
                if (errorText.length() == 0) {
                    success = true;
                    likeCount = json.optInt("like");
                    unlikeCount = json.optInt("unlike");
                    voteCount = json.optInt("votes");
                }
            } catch (Throwable ex) {
                errorText = "can't parse";
            }
        } else {
            errorText = "unrecognized content";
        }
        if (success) {
            // reviewed is never cleared, so one successful endpoint is enough.
            reviewed = true;
            TextBuilders.logBuilderOutput(
                TextBuilders.newBuilderWith("Sent image review to ")
                    .append(contact)
                    .append(" ("),
                a.contact,
                ")"
            );
        } else {
            Logger.info(
                TextBuilders.newBuilderWith("Failed to send image review to ")
                    .append(contact)
                    .append(" (")
                    .append(a.contact)
                    .append(", error: ")
                    .append(errorText)
                    .append(")")
                    .toString()
            );
        }
    }

    @Override
    protected void onReadError(Attempt a) {
        errorText = "read error";
        TextBuilders.logBuilderOutput(
            TextBuilders.newBuilderWith("Failed to send a vote to ")
                .append(contact)
                .append(" ("),
            a.contact,
            ", read error)"
        );
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        errorText = "send error";
        TextBuilders.logBuilderOutput(
            TextBuilders.newBuilderWith("Failed to send a vote to ")
                .append(contact)
                .append(" ("),
            a.contact,
            ", send error)"
        );
        super.onSendError(a);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    /**
     * The counts below are meaningful only when this returns true; otherwise they stay 0.
     */
    public boolean isReviewed() {
        return reviewed;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getUnlikeCount() {
        return unlikeCount;
    }

    public int getVoteCount() {
        return voteCount;
    }
}
