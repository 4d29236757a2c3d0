package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.roster.User;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

/**
 * Sends one alert to a contact. Delivery attempts are queued in the constructor, and the JSON
 * payload is built once there and reused for every attempt.
 */
public class CallAlertRequest extends BaseConnection {

    private final User contact;
	private final byte[] payload;
	private final Codec publicKey;
	private final Labeled author;

	private boolean encrypted;
	private boolean viaAlternate;

	public CallAlertRequest(ClientCore session, User contact, String msg, Codec publicKey, boolean includeOffline,
		String id, long timestamp, boolean useUDP, Labeled author) {

		super(session);
		this.contact = contact;
		this.publicKey = publicKey;
		this.author = author;

		// Only statuses 1 to 5 queue any attempt. Any other status leaves addressCount at 0, so
		// only the offline warning is logged.
		StringBuilder addresses = new StringBuilder();
		int addressCount = 0;
		int status = contact.getStatus();
		ServerAddress UDPAddress = null;
		if ((status == 1) ||
			(status == 2) ||
            (status == 4) ||
			(status == 3) ||
			(status == 5)) {
			// Status 1 sets this flag without picking an alternate address, so it only forces
			// encryption. The attempts still come from the contact's own address list.
			boolean switchedToUDP = false;
			switch (status) {
				case 1:
					addresses.append("through offline location");
					switchedToUDP = true;
					break;
				default:
					// The alternate address is used only when UDP is requested, the alternate is
					// not disabled for the contact, and one exists. Otherwise the request goes
					// "directly at" the listed addresses.
					if (useUDP && !contact.isAlternateDisabled()) {
						UDPAddress = contact.getAlternateAddress();
						if (UDPAddress != null) {
							viaAlternate = true;
							addresses.append("through alternate location");
							switchedToUDP = true;
						}
						else {
							addresses.append("directly at");
						}
					}
					else {
						addresses.append("directly at");
					}
					break;
			}
			// Status 1 and alternate routing are always encrypted. Other routes are encrypted only
			// when the contact's encryption level is above 0.
			encrypted = switchedToUDP || (contact.getEncryptionLevel() > 0);
			// An alternate address replaces the whole address list with a single attempt.
			if (UDPAddress != null) {
				Attempt attempt = new Attempt();
				attempt.contact = UDPAddress;
				attempts.add(attempt);
				addresses.append(" [UDP ");
				addresses.append(attempt.contact);
				addresses.append("]");
				++addressCount;
			}
			else {
				addresses.append(" [");
				for (ServerAddress UDP : contact.getAddresses()) {
					// When restricted, only addresses with priority 30 are used
					if (contact.acceptsAllAddresses() || !includeOffline || (status == 1) || (UDP.getPriority() == 30)) {
						Attempt attempt = new Attempt();
						attempt.contact = UDP;
						attempts.add(attempt);
						// Counts before appending, so only the first address goes in without a
						// leading ", ".
						addresses.append((++addressCount == 1) ? "" : ", ");
						addresses.append("UDP ");
						addresses.append(attempt.contact);
					}
				}
				addresses.append("]");
			}
		}

		if (addressCount > 0) {
            Logger.logInfo("Sending " +
                    (encrypted ? "encrypted" : "plaintext") +
                    " alert to " +
                    contact + " " +
                    addresses);
		}
		else {
            Logger.logWarning("Can't send alert to offline " +
                    contact);
		}

        StringBuffer buffer = new StringBuffer()
                .append("{\"").append("command").append("\":\"").append("alert").append("\"")
                .append(",\"").append("message").append("\":").append(JSONObject.quote(msg))
                .append(",\"").append("to").append("\":").append(JSONObject.quote(contact.getName()))
                .append(",\"").append("id").append("\":").append(this.session.getTalkState().getState())
                .append(",\"").append("uid").append("\":").append(JSONObject.quote(id))
                .append(",\"").append("author_full_name").append("\":").append(JSONObject.quote(this.author.getId()))
                .append(",\"").append(viaAlternate ? "timestamp" : "sts").append("\":").append(timestamp / 1000)
				.append("}");

		payload = StringUtils.toUtf8Bytes(buffer.toString());
	}

	@Override
    protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(1);
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null)
			return null;
        VoiceConnection transport = attempt.transport;
        Contact contact = this.contact;
		if ((transport == null) || (contact == null))
			return null;

		// Plaintext packets carry no key, so no authenticator lookup is needed.
		if (!encrypted)
			return PacketBuilder.buildPacketWithOptions(false,
                payload,
                authToken,
				transport.getProtocol(),
                transport.getStatusText(),
                true,
                host,
                session.getCurrentSpeakerName(),
                null,
                null,
                null,
                null,
                null,
                false);

		Authenticator key = null;
		// Alternate routes use the server key for the attempted address. Other routes use the
		// contact's authenticator, built once and cached on the contact for later alerts.
		if (viaAlternate) {
			key = session.getTalkSession().getServerKey(attempt.contact);
		}
		else {
			key = contact.getMediaState();
			if (key == null) {
				key = session.buildContactInfo(contact);
				contact.setAuthenticator(key);
			}
		}

		if (key != null)
			return PacketBuilder.buildPacketWithOptions(false,
                    payload,
                    authToken,
					transport.getProtocol(),
                    transport.getStatusText(),
                    true,
                    host,
                    session.getCurrentSpeakerName(),
                    null,
                    null,
                    null,
                    key,
                    publicKey,
                    false);

        // An encrypted alert with no key is never sent in plaintext. It is logged and the attempt
        // gets no packet.
        TextBuilders.logBuilderOutput(new StringBuilder()
                .append("Failed to send call alert to ")
				.append(contact)
                .append(" ("),
				attempt.contact,
                ", no public key)");
		return null;
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	private String error;
    private boolean sent;
	private long requestId;

	public String getError() {
		return error;
	}

    public long getRequestId() {
        return requestId;
    }

	public boolean isSent() {
		return sent;
	}

	@Override
	protected void onResponse(Attempt attempt) {
		boolean success = false;
		ProtocolParser parser = attempt.response;
		if ((parser == null) || (parser.getType() != 0)) {
			error = "unrecognized content";
		}
		else {
			try {
				// Success means the response has no "error" field or an empty one. "rid" defaults
				// to 0 when absent.
				JSONObject response = new JSONObject(parser.getBodyString());
				error = response.optString("error", "");
                requestId = response.optLong("rid");
				success = error.length() == 0;
			}
			catch (Throwable ex) {
				success = false;
				error = "can't parse";
			}
		}

		if (success) {
            sent = true;
            TextBuilders.logBuilderOutput(new StringBuilder()
                    .append("Sent call alert to ")
                    .append(contact)
                    .append(" ("),
                    attempt.contact,
                    ")");
		}
		else {
            Logger.logInfo("Failed to send call alert to " +
                    contact + " (" +
                    attempt.contact + ", error: " +
                    error + ")");
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
		error = "read error";
        TextBuilders.logBuilderOutput(new StringBuilder()
                .append("Failed to send call alert to ")
                .append(contact)
                .append(" ("),
                attempt.contact,
                ", read error)");
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		error = "send error";
        TextBuilders.logBuilderOutput(new StringBuilder()
                .append("Failed to send call alert to ")
                .append(contact)
                .append(" ("),
                attempt.contact,
                ", send error)");
		super.onSendError(attempt);
	}

}
