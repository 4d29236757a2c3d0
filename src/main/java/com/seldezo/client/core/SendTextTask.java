/*
 * Sends an encrypted channel_text_message to a channel target over TCP, with one attempt per
 * target address. The constructor logs the addresses and builds the JSON payload once.
 * buildRequest encrypts that same payload for each attempt with the target's media state.
 * onResponse records either the server's error or its vid, recipients and rid. Callers read the
 * result afterwards through isSent, getError and the other getters, and each failure path
 * overwrites error with its own reason.
 */
package com.seldezo.client.core;

import app.transport.api.Authenticator;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.text.TextBuilders;
import com.seldezo.client.core.dispatch.DispatchRequest;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendTextTask extends BaseConnection {
	// Initialization.
	
	public SendTextTask(ClientCore session, ChannelWithSettings to, String message, String id, long timestamp, Labeled sender) {
		super(session);
		target = to;
		author = sender;

		// The count serves two purposes: it puts commas between entries, and it sends an empty
		// address list to the warning instead of the verbose line. With two addresses the suffix
		// reads " [TCP a, TCP b]".
		int attempts = 0;
		StringBuilder sb = TextBuilders.newBuilderWith(" [");
		for(ServerAddress s : (ArrayList<ServerAddress>) (ArrayList) to.getAddresses()) {
			Attempt attempt = new Attempt();
			attempt.contact = s;
			this.attempts.add(attempt);
			attempts++;
			if (attempts > 1) {
				sb.append(", ");
			}
			sb.append("TCP ").append(attempt.contact);			
		}
		sb.append("]");
		if (attempts > 0) {
			Logger.logVerbose("Sending encrypted text message to " + to + sb);
		} else {
			Logger.logWarning("Can't send text message to offline " + to);
		}

		// Prepare payload
		byte[] payload = null;
		if (target != null) {
			StringBuilder content = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "channel_text_message", "\",\"");
			content.append("message").append("\":").append(JSONObject.quote(message));
			// The id field is whatever the talk state's getState returns, appended without quotes.
			content.append(",\"").append("id").append("\":").append(this.session.getTalkState().getState());
			content.append(",\"").append("uid").append("\":").append(JSONObject.quote(id));
			// The timestamp arrives in milliseconds and is sent as whole seconds, so 12345678
			// becomes 12345.
			content.append(",\"").append("sts").append("\":").append(timestamp / 1000L);
	
			ContactList contacts = this.session.getContacts();
			// Company name and logo are added only for targets with a hotspot. The name falls back
			// to the account's company name when the contact list has none, and any missing value
			// is sent as an empty string.
			if (target.getHotspot() != null) {
				String s = contacts.getDatabaseName();
				if (ImageUtils.isEmpty(s)) {
					s = this.session.getAccount().getCompanyName();
				}
				TextBuilders.appendThree(content, ",\"", "company_name", "\":");
				content.append(JSONObject.quote(s != null ? s : ""));
				s = contacts.getStorageKey();
				content.append(",\"").append("company_logo").append("\":").append(JSONObject.quote(s != null ? s : ""));				
			}
	
			// Target contact
			content.append(DispatchRequest.buildCallIdJson(target));
	
			// Add the author's full name if required
			if (contacts.isChanged()) {
				TextBuilders.appendThree(content, ",\"", "author_full_name", "\":");
				content.append(JSONObject.quote(author.getId()));
			}
	
			payload = TextBuilders.encodeToBytes(content, "}");
		}
		// This stays null when the target is null, and buildRequest then builds no packet for any
		// attempt.
		payloadBytes = payload;
	}
	
	private final ChannelWithSettings target;
	private final Labeled author;
	private byte[] payloadBytes;

	// Internal status.

	private boolean sent;
	private String error;
	private String vid;
	private int recipients;
	private long rid;

	// Event handlers.

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		// Create a TCP packet.
		return newPacket(3);
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		// Validate.
		if (attempt == null) {
			return null;
		}
		VoiceConnection transport = attempt.transport;
		Contact to = target;
		if ((transport == null) || (to == null)) {
			return null;
		}

		// Get the recipient's public key.
		Authenticator contactInfo = to.getMediaState();
		// Without the recipient's key, the attempt gets only a log line and no packet, and error
		// keeps its previous value.
		if (contactInfo != null) {
			// Build encrypted packet.
			return PacketBuilder.buildEncryptedPacket(false, payloadBytes, authToken, transport.getProtocol(), transport.getStatusText(),
					host, this.session.getCurrentSpeakerName(), null, null, null, contactInfo, false);
		} else {
			StringBuilder sb = new StringBuilder().append("Failed to send text message to ").append(to).append(" (");
			TextBuilders.logBuilderOutput(sb, attempt.contact, ", no public key)");
			return null;
		}
	}

	@Override
	protected void onResponse(Attempt attempt) {
		// Analyze the packet and complete.
		boolean response = false;
		ProtocolParser packet = attempt.response;
		if ((packet != null) && (packet.getType() == 0)) {
			try {
				JSONObject json = new JSONObject(packet.getBodyString());
				// An absent error counts as success. Only then are vid, recipients and rid read,
				// and missing ones default to an empty string or 0.
				error = json.optString("error", "");
				if (error.length() == 0) {
					vid = json.optString("vid");
					recipients = json.optInt("recipients");
					rid = json.optLong("rid");
					response = true;
				}
			} catch (Throwable ignored) {
				error = "can't parse";
			}
		} else {
			// A missing reply, or one whose type is not 0, counts as a failure.
			error = "unrecognized content";
		}
		if (response) {
			// sent is never cleared, so one successful attempt marks the whole task sent. This
			// holds even if a later attempt fails and overwrites error.
			sent = true;
			StringBuilder sb = TextBuilders.newBuilderWith("Sent text message to ").append(target).append(" (");
			TextBuilders.logBuilderOutput(sb, attempt.contact, ")");
		} else {
			StringBuilder sb = TextBuilders.newBuilderWith("Failed to send text message to ").append(target).append(" (");
			sb.append(attempt.contact).append(", error: ").append(error).append(")");
			Logger.logVerbose(sb.toString());
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
		// Log warning.
		this.error = "read error";
		StringBuilder sb = TextBuilders.newBuilderWith("Failed to send text message to ").append(target).append(" (");
		TextBuilders.logBuilderOutput(sb, attempt.contact, ", read error)");
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		// Log warning.
		this.error = "send error";
		StringBuilder sb = TextBuilders.newBuilderWith("Failed to send text message to ").append(target).append(" (");
		TextBuilders.logBuilderOutput(sb, attempt.contact, ", send error)");
		super.onSendError(attempt);
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}
	
	// Public API.

	public String getError() {
		return error;
	}

	public int getRecipients() {
		return recipients;
	}

	public long getRid() {
		return rid;
	}

	public String getVid() {
		return vid;
	}

	public boolean isSent() {
		return sent;
	}
}
