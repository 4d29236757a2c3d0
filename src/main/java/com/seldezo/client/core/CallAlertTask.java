package com.seldezo.client.core;

import com.seldezo.client.core.dispatch.DispatchRequest;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.transport.api.Authenticator;
import app.text.TextBuilders;

import org.json.JSONObject;

/**
 * Sends an encrypted channel alert over UDP to each of the channel's addresses. It keeps the
 * server's reply: voice id, recipient count and record id.
 */
public class CallAlertTask extends BaseConnection {
    private boolean alertSent;
    private final ChannelWithSettings channel;
    private int recipients;
    private long recordId;
    private final Labeled callerAlias;
    private byte[] payload;
    private String voiceId;
    private String errorText;

    public CallAlertTask(ClientCore client, ChannelWithSettings channel, String message, int priority, String emergencyId, Labeled name) {
        super(client);
        this.channel = channel;
        this.callerAlias = name;
        StringBuilder sb = new StringBuilder();
        sb.append(" [");
        int count = 0;

        // One attempt is made per channel address. With no addresses, only a warning is logged.
        for (ServerAddress address : channel.getAddresses()) {
            Attempt attempt = new Attempt();
            attempt.contact = address;
            this.attempts.add(attempt);
            ++count;
            if (count > 1) {
                sb.append(", ");
            }

            sb.append("UDP ");
            sb.append(attempt.contact);
        }

        sb.append("]");
        if (count > 0) {
            LogKt.logVerbose("Sending encrypted alert to " + channel + sb.toString());
        } else {
            LogKt.logWarning("Can't send alert to offline " + channel);
        }

        byte[] content;
        if (this.channel == null) {
            content = null;
        } else {
            // The body is hand-built JSON. String values go through JSONObject.quote and numbers
            // are appended raw. Example: message "hi" at level 2 starts
            // {"command":"channel_alert","message":"hi","level":2.
            StringBuilder text = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "channel_alert", "\",\"");
            text.append("message");
            text.append("\":");
            text.append(JSONObject.quote(message));
            text.append(",\"");
            text.append("level");
            text.append("\":");
            text.append(priority);
            if (!ImageUtils.isEmpty(emergencyId)) {
                text.append(",\"");
                text.append("emergency_id");
                text.append("\":");
                text.append(JSONObject.quote(emergencyId));
            }

            ContactList roster = this.session.getContacts();
            // Company fields are added only for channels with a hotspot. A missing company name
            // falls back to the account's server name, and nulls become empty strings.
            if (this.channel.getHotspot() != null) {
                String companyName = roster.getDatabaseName();
                if (ImageUtils.isEmpty(companyName)) {
                    companyName = this.session.getAccount().getServerName();
                }

                TextBuilders.appendThree(text, ",\"", "company_name", "\":");
                text.append(JSONObject.quote(companyName == null ? "" : companyName));

                text.append(",\"");
                text.append("company_logo");
                text.append("\":");
                String coverUrl = roster.getStorageKey();
                text.append(JSONObject.quote(coverUrl != null ? coverUrl : ""));
            }

            String callId = DispatchRequest.buildCallIdJson(this.channel);
            text.append(callId);
            if (roster.isChanged()) {
                TextBuilders.appendThree(text, ",\"", "author_full_name", "\":");
                text.append(JSONObject.quote(this.callerAlias.getId()));
            }

            content = TextBuilders.encodeToBytes(text, "}");
        }

        this.payload = content;
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return this.newPacket(1);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        // Returns null when there is no transport, no channel, or no channel key. Only the
        // missing-key case is logged.
        if (attempt != null) {
            VoiceConnection packet = attempt.transport;
            Contact sender = this.channel;
            if (packet != null && sender != null) {
                Authenticator crypto = sender.getMediaState();
                if (crypto != null) {
                    return PacketBuilder.buildEncryptedPacket(false, this.payload, this.authToken, packet.getProtocol(), packet.getStatusText(), this.host, this.session.getCurrentSpeakerName(), null, null, null, crypto, false);
                }
                TextBuilders.logBuilderOutput(new StringBuilder().append("Failed to send call alert to ").append(sender).append(" ("), attempt.contact, ", no public key)");
            }
        }

        return null;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Success requires a type-0 response whose JSON has an empty or absent "error". Only then
        // are vid, recipients and rid read.
        ProtocolParser packet = attempt.response;
        boolean success = false;
        if (packet != null && packet.getType() == 0) {
            try {
                JSONObject json = new JSONObject(packet.getBodyString());
                this.errorText = json.optString("error", "");
                if (this.errorText.length() == 0) {
                    success = true;
                    this.voiceId = json.optString("vid");
                    this.recipients = json.optInt("recipients");
                    this.recordId = json.optLong("rid");
                }
            } catch (Throwable e) {
                this.errorText = "can't parse";
            }
        } else {
            this.errorText = "unrecognized content";
        }

        if (success) {
            this.alertSent = true;
            TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Sent call alert to ").append(this.channel).append(" ("), attempt.contact, ")");
        } else {
            LogKt.logVerbose(TextBuilders.newBuilderWith("Failed to send call alert to ").append(this.channel).append(" (").append(attempt.contact).append(", error: ").append(this.errorText).append(")").toString());
        }
    }

    /**
     * Each failure path leaves a short reason in errorText for getErrorText.
     */
    @Override
    protected void onReadError(Attempt attempt) {
        this.errorText = "read error";
        TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send call alert to ").append(this.channel).append(" ("), attempt.contact, ", read error)");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        this.errorText = "send error";
        TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send call alert to ").append(this.channel).append(" ("), attempt.contact, ", send error)");
        super.onSendError(attempt);
    }

    public String getErrorText() {
        return this.errorText;
    }

    public int getRecipients() {
        return this.recipients;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public String getVoiceId() {
        return this.voiceId;
    }

    /**
     * True only after a successful response. Read and send errors leave it false.
     */
    public boolean isSent() {
        return this.alertSent;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
