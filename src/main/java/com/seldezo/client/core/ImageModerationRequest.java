package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends an image review decision to each server address of a contact.
 */
public class ImageModerationRequest extends BaseConnection {
    private final Contact contact;
    private byte[] requestBody;
    private String errorMessage;
    private boolean sent;
    // 1 = approved, 2 = declined
    private int decision;
    private String vid;
    private String reviewedBy;

    /**
     * approve selects the decision, true for approved (1) and false for declined (2). imageJson is
     * parsed as a JSON object whose reviewer fields are stripped before "approved" is set.
     */
    public ImageModerationRequest(ClientCore core, Contact contact, String imageJson, boolean approve) {
        super(core);
        decision = approve ? 1 : 2;
        reviewedBy = core.getOwnUsername();
        this.contact = contact;
        try {
            JSONObject jo = new JSONObject(imageJson);
            jo.remove("reviewed_by");
            jo.remove("review");
            jo.put("approved", approve);
            requestBody = StringUtils.toUtf8Bytes(jo.toString());
        } catch (Throwable ignored) {
            // the request body stays unset
        }
        ArrayList<ServerAddress> addresses = (ArrayList<ServerAddress>) contact.getAddresses();
        // One attempt is created per non-null address, so a contact with no addresses produces no
        // attempts.
        for (ServerAddress address : addresses) {
            if (address == null) {
                continue;
            }
            Attempt attempt = new Attempt();
            attempt.contact = address;
            attempts.add(attempt);
        }
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return newPacket(1);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        VoiceConnection t = attempt != null ? attempt.transport : null;
        // Returning null means no request is built for this attempt.
        if (t == null || contact == null) {
            return null;
        }
        Authenticator auth = contact.getMediaState();
        // Only contacts of type 0 fall back to a lookup. The result is stored on the contact even
        // when it is null.
        if (auth == null && contact.getType() == 0) {
            auth = session.buildContactInfo(contact);
            contact.setAuthenticator(auth);
        }
        if (auth != null) {
            return PacketBuilder.createPacket(false,
                requestBody,
                authToken,
                t.getProtocol(),
                t.getStatusText(),
                host,
                session.getCurrentSpeakerName(),
                null,
                null,
                null,
                auth,
                false);
        }

        TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send image review to ")
            .append(this.contact)
            .append(" ("), attempt.contact, ", no public key)");
        return null;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser pp = attempt.response;
        boolean error = false;
        // Only a type 0 response with a JSON body is accepted. Anything else is reported as
        // "unrecognized content".
        if (pp != null && pp.getType() == 0) {
            try {
                JSONObject jo = new JSONObject(pp.getBodyString());
                errorMessage = jo.optString("error", "");
                if (errorMessage.length() > 0) {
                    // A decision already on record counts as success. The server's decision and
                    // reviewer replace the locally requested ones.
                    if (errorMessage.equals("already approved")) {
                        vid = jo.optString("vid");
                        decision = 1;
                        reviewedBy = jo.optString("reviewed_by");
                    } else if (errorMessage.equals("already declined")) {
                        vid = jo.optString("vid");
                        decision = 2;
                        reviewedBy = jo.optString("reviewed_by");
                    } else {
                        // Any other non-empty error fails the attempt and keeps the server's text
                        // in errorMessage.
                        error = true;
                    }
                } else {
                    vid = jo.optString("vid");
                    reviewedBy = jo.optString("reviewed_by");
                }
            } catch (Throwable ignored) {
                errorMessage = "can't parse";
                error = true;
            }
        } else {
            errorMessage = "unrecognized content";
            error = true;
        }
        // sent is set only here and never cleared, so it stays true once any attempt succeeds.
        if (!error) {
            sent = true;
            TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Sent image review to ")
                .append(contact)
                .append(" ("), attempt.contact, ")");
        } else {
            Logger.logVerbose(TextBuilders.newBuilderWith("Failed to send image review to ")
                .append(contact)
                .append(" (")
                .append(attempt.contact)
                .append(", error: ")
                .append(errorMessage)
                .append(")")
                .toString());
        }
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // The message is recorded before delegating to the base error handling.
        errorMessage = "read error";
        TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send image review to ")
            .append(contact)
            .append(" ("), attempt.contact, ", read error)");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        errorMessage = "send error";
        TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send image review to ")
            .append(contact)
            .append(" ("), attempt.contact, ", send error)");
        super.onSendError(attempt);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * After an "already approved" or "already declined" reply, this holds the server's decision,
     * not the requested one.
     */
    public int getDecision() {
        return decision;
    }

    public String getReviewedBy() {
        return reviewedBy;
    }

    public String getVid() {
        return vid;
    }

    public boolean getSent() {
        return sent;
    }

    public interface ImageReviewListener {
        void onReviewSent(String vid, boolean mediaReviewEnabled);

        void onReviewFailed(String vid, boolean mediaReviewEnabled);
    }
}
