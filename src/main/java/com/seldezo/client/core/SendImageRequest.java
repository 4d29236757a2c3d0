/*
 * Sends an image command to a contact, trying each of the contact's addresses that passes a
 * filter. The constructor serializes the JSON body once into `imageData` and queues one Attempt
 * per eligible address. `createTransport` opens a packet transport, and `buildRequest` wraps
 * `imageData` in an encrypted packet keyed to the contact's public key. `onResponse` records the
 * server's reply, and the error text, recipient count, result id, video id and sent flag are read
 * through getters afterwards.
 */
package com.seldezo.client.core;

import com.seldezo.client.accounts.AccountDisplayName;
import com.seldezo.client.core.dispatch.DispatchRequest;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.VoiceConnection;
import com.seldezo.client.core.analytics.AnalyticsKt;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends an image.
 */
public class SendImageRequest extends BaseConnection {

	// Constructor.
	public SendImageRequest(ClientCore client, Contact contact, String[] servers, String id,
			String senderName, long sts, long expires, String contentType, Codec token, boolean forStatus,
			String subchannel, String forUsername, Labeled ph) {
		super(client);
		this.contact = contact;
		this.encryptionKey = token;
		this.progressListener = ph;

		// Build request body.
		StringBuilder builder = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "image", "\",\"");
		// Keys follow in a fixed order: `ct`, `id`, `to`, `s`, `sts`, `tts`, then the optional
		// fields.
		builder.append("ct");
		builder.append("\":");
		builder.append(JSONObject.quote(contentType));
		builder.append(",\"");
		builder.append("id");
		builder.append("\":");
		builder.append(JSONObject.quote(id));
		builder.append(",\"");
		builder.append("to");
		builder.append("\":");
		builder.append(JSONObject.quote(contact.getName()));
		builder.append(",\"");
		builder.append("s");
		builder.append("\":\"");
		// The sender name sits between literal quotes rather than passing through
		// `JSONObject.quote` like the other strings.
		builder.append(senderName);
		builder.append("\",\"");
		builder.append("sts");
		builder.append("\":");
		// Both timestamps are sent in whole seconds by integer division, so 5500 ms becomes 5.
		builder.append(sts / 1000);
		builder.append(",\"");
		builder.append("tts");
		builder.append("\":");
		builder.append(expires / 1000);
		// Only the first two entries are used, as `server` and `alt_server`. Any further entries
		// are ignored, and a null or empty array adds neither.
		if (servers != null) {
			if (servers.length > 0) {
				builder.append(",\"server\":");
				builder.append(JSONObject.quote(servers[0]));
			}
			if (servers.length > 1) {
				builder.append(",\"alt_server\":");
				builder.append(JSONObject.quote(servers[1]));
			}
		}
		if (!ImageUtils.isEmpty(subchannel)) {
			builder.append(",\"");
			builder.append("subchannel");
			builder.append("\":");
			builder.append(JSONObject.quote(subchannel));
		}
		if (!ImageUtils.isEmpty(forUsername)) {
			builder.append(",\"");
			builder.append("for");
			builder.append("\":");
			builder.append(JSONObject.quote(forUsername));
		}
		builder.append(DispatchRequest.buildCallIdJson(contact));
		ContactList contacts = session.getContacts();
		// Company fields are added only for channels with a hotspot. The name falls back from the
		// contact list's database name to the account's company name, and a null name or logo key
		// is sent as an empty string.
		if (contact instanceof ChannelWithSettings) {
			ChannelWithSettings ch = (ChannelWithSettings)contact;
			if (ch.getHotspot() != null) {
				String contactsHash = contacts.getDatabaseName();
				if (ImageUtils.isEmpty(contactsHash)) {
					contactsHash = session.getAccount().getCompanyName();
				}
				builder.append(",\"");
				builder.append("company_name");
				builder.append("\":");
				builder.append(JSONObject.quote((contactsHash == null) ? "" : contactsHash));
				builder.append(",\"");
				builder.append("company_logo");
				builder.append("\":");
				String contactsLogoHash = contacts.getStorageKey();
				builder.append(JSONObject.quote((contactsLogoHash == null) ? "" : contactsLogoHash));
			}
		}
		builder.append(",\"");
		builder.append("author_full_name");
		builder.append("\":");
		// `ph` is cast to `AccountDisplayName`, so it must also be one or the constructor throws
		// `ClassCastException`.
		String fullName = AnalyticsKt.getFullName((AccountDisplayName) ph);
		builder.append(JSONObject.quote((fullName != null) ? fullName : ""));
		builder.append("}");

		// The body is encoded once here and reused by every attempt's `buildRequest`.
		imageData = StringUtils.toUtf8Bytes(builder.toString());

		// Create attempts.
		ArrayList<ServerAddress> connections = (ArrayList<ServerAddress>) (ArrayList) contact.getAddresses();
		for (int i = 0; i < connections.size(); i++) {
			ServerAddress ci = connections.get(i);
			if (ci == null) {
				continue;
			}
			// An address is skipped only when all of these hold: `forStatus` is set, the contact
			// is type 0, it is not connected, its status is not 1, and the address priority is not
			// 30. Null addresses are always skipped.
			if (contact.isConnected() || !forStatus || contact.getType() != 0 || contact.getStatus() == 1 || ci.getPriority() == 30) {
				Attempt attempt = new Attempt();
				attempt.contact = ci;
				attempts.add(attempt);
			}
		}
	}


	private final Contact contact;
	private final Codec encryptionKey;
	private final byte[] imageData;
	private final Labeled progressListener;

	private String errorMessage;
	private boolean imageSent;
	private int recipientCount;
	private long resultId;
	private String videoId;


	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(1);
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		// Without a transport or a contact, no packet is built for this attempt.
		if ((attempt == null) || (attempt.transport == null)) {
			return null;
		}
		Contact co = contact;
		if (co == null) {
			return null;
		}

		// Users without a cached public key get one built for them.
		Authenticator pk = co.getMediaState();
		// Only type 0 contacts get a key built from the session when none is present, and it is
		// stored on the contact through `setAuthenticator`.
		if ((pk == null) && (co.getType() == 0)) {
			pk = session.buildContactInfo(co);
			co.setAuthenticator(pk);
		}

		// Any other contact without a key gets no packet; the failure is only logged.
		if (pk != null) {
			return PacketBuilder.buildPacketWithOptions(false, imageData, this.authToken, attempt.transport.getProtocol(), attempt.transport.getStatusText(), true,
					host, session.getCurrentSpeakerName(), null, null, null, pk, encryptionKey, false);
		} else {
			TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send an image to ").append(contact).append(" ("), attempt.contact, ", no public key)");
			return null;
		}
	}

	@Override
	protected void onResponse(Attempt attempt) {
		boolean loaded;

		// Only a type 0 response is parsed. An empty `error` field means success, and `vid`,
		// `recipients` and `rid` are then read, with missing numbers defaulting to 0.
		if ((attempt.response != null) && (attempt.response.getType() == 0)) {
			try {
				JSONObject json = new JSONObject(attempt.response.getBodyString());

				errorMessage = json.optString("error", "");
				if (errorMessage.length() == 0) {
					loaded = true;
					videoId = json.optString("vid", null);
					recipientCount = json.optInt("recipients");
					resultId = json.optLong("rid");
				} else {
					loaded = false;
				}
			} catch (Throwable e) {
				// Any exception while parsing counts as a failure with a fixed message.
				errorMessage = "can't parse";
				loaded = false;
			}
		} else {
			errorMessage = "unrecognized content";
			loaded = false;
		}

		if (loaded) {
			imageSent = true;
			TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Sent an image to ").append(contact).append(" ("), attempt.contact, ")");
		} else {
			Logger.logVerbose(TextBuilders.newBuilderWith("Failed to send an image to ").append(contact).append(" (").append(attempt.contact).append(", error: ").append(errorMessage).append(")").toString());
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
		// A fixed error message is recorded before the base handler runs, so `getErrorMessage`
		// reflects a read failure.
		errorMessage = "read error";
		TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send an image to ").append(contact).append(" ("), attempt.contact, ", read error)");
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		// Same pattern as `onReadError`, but the message records a send failure.
		errorMessage = "send error";
		TextBuilders.logBuilderOutput(TextBuilders.newBuilderWith("Failed to send an image to ").append(contact).append(" ("), attempt.contact, ", send error)");
		super.onSendError(attempt);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getRecipientCount() {
		return recipientCount;
	}

	public long getResultId() {
		return resultId;
	}

	public String getVideoId() {
		return videoId;
	}

	public boolean isImageSent() {
		return imageSent;
	}

	@Override
	protected int getTimeout() {
		return 5000; // 5 seconds
	}

}
