/*
 * Request that reports the user's status, status message and client capabilities in one hand-built
 * JSON body. The constructor reads the current channel's created and sync times and queues a
 * single attempt with no contact. buildRequest sends a plain packet when the account config is
 * none, or an encrypted one when an authenticator exists. Responses either set finished or record
 * an error and mark the request failed, and getError exposes the text.
 */
package com.seldezo.client.core;

import chat.messages.restriction.OutgoingMessageRestrictionStatus;
import app.contacts.avatar.ContactRecord;
import app.audio.stream.AudioStreamManager;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class StatusUpdateRequest extends BaseConnection {

	/**
	 * The account's current channel must be non-null, because its times are read here without a
	 * check.
	 */
	public StatusUpdateRequest(ClientCore client, int status, String statusMessage, MessageEnvironment extras) {
		super(client);
		this.status = status;
		this.statusMessage = statusMessage;
		this.extras = extras;
		ContactRecord current = client.getAccount().getCurrentChannel();
		profileTs = current.getCreatedTime();
		tickTime = current.getSyncTime();

		// Exactly one attempt, with no contact; createTransport ignores the attempt and always
		// uses newPacket(0).
		Attempt attempt = new Attempt();
		attempt.contact = null;
		attempts.add(attempt);
	}

	private int status;
	private String statusMessage;
	private MessageEnvironment extras;
	private String error;
	private long profileTs;
	private long tickTime;

	public String getError() {
		return error;
	}
	
	/**
	 * Fields are appended in a fixed order: command, normalized status message, optional public
	 * key, status word, restriction flags, cr, optional language, did, optional profile_ts and ti,
	 * platform list, v, f, df, images and codecs. Only the status message is escaped; the other
	 * strings are inserted as they are.
	 */
	private byte[] buildBody(int status, String statusMessage, String signingKey) {
		StringBuilder sb = new StringBuilder();
		
		final String COMMAND = "status_update";
		sb.append("{\"");
		sb.append("command");
		sb.append("\":\"");
		sb.append(COMMAND);
		sb.append("\"");

		String normalStatusMessage = StatusValue.normalize(statusMessage);
		sb.append(",\"");
		sb.append("status_message");
		sb.append("\":");
		sb.append(JSONObject.quote(normalStatusMessage));

		if (signingKey != null && signingKey.length() > 0) {
			sb.append(",\"");
			sb.append("public_key");
			sb.append("\":\"");
			sb.append(signingKey);
			sb.append("\"");
		}
		sb.append(",\"");
		
		sb.append("status");
		sb.append("\":\"");
		String strStatus;
		// Code 0 maps to offline, 1 to standby, 3 to busy, 4 to away and 5 to headphones; any
		// other code, such as 2, becomes online.
		switch (status) {
		case 0:
			strStatus = "offline";
			break;
		case 3:
			strStatus = "busy";
			break;
		case 4:
			strStatus = "away";
			break;
		case 5:
			strStatus = "headphones";
			break;
		case 1:
			strStatus = "standby";
			break;
		default:
			strStatus = "online";
			break;
		}
		sb.append(strStatus);
		sb.append("\"");

		MessageEnvironment e = extras;
		if (e != null) {
			// Each restriction adds a field named by its server key, with its active value written
			// inside quotes.
			for (OutgoingMessageRestrictionStatus r : e.getRestrictions()) {
				sb.append(",\"");
				sb.append(r.getServerKey());
				sb.append("\":\"");
				sb.append(r.getActive());
				sb.append("\"");
			}
		}

		sb.append(",\"");
		sb.append("cr");
		sb.append("\":");
		sb.append(session.getUnreadCount());

		String currentSender = session.getCurrentSender();
		if (!ImageUtils.isEmpty(currentSender)) {
			sb.append(",\"");
			sb.append("language");
			sb.append("\":\"");
			sb.append(currentSender);
			sb.append("\"");
		}

		sb.append(",\"");
		sb.append("did");
		sb.append("\":\"");
		sb.append(session.getUserName());
		sb.append("\"");

		// Profile TS.
		if (profileTs > 1) {
			sb.append(",\"");
			sb.append("profile_ts");
			sb.append("\":");
			sb.append(profileTs);
		}

		// profile_ts is sent only when it is above 1, while ti is sent for any positive sync time,
		// so a value of 1 omits the first but still sends the second.
		long rosterUpdateTimestamp = tickTime;
		if (rosterUpdateTimestamp > 0) {
			sb.append(",\"");
			sb.append("ti");
			sb.append("\":");
			sb.append(tickTime);
		}
		
		sb.append(",\"");
		sb.append("platform");
		sb.append("\":[");
		String platform = PacketBuilder.sendPrefix;
		// The send prefix comes before the read prefix, and empty prefixes are skipped; a comma is
		// written only when both are present, so two empty prefixes give [].
		if ((platform != null) && (platform.length() > 0)) {
			sb.append("\"");
			sb.append(PacketBuilder.sendPrefix);
			sb.append("\"");
		}
		platform = PacketBuilder.readPrefix;
		if ((platform != null) && (platform.length() > 0)) {
			boolean separator = (PacketBuilder.sendPrefix != null) && (PacketBuilder.sendPrefix.length() > 0);
			if (separator) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(PacketBuilder.readPrefix);
			sb.append("\"");
		}
		sb.append("]");

		sb.append(",\"");
		sb.append("v");
		sb.append("\":");
		sb.append(LoginServerConnector.getProtocolVersion());
		
		sb.append(",\"");
		sb.append("f");
		sb.append("\":");
		sb.append(session.getAccounts().getTimestamp());
		
		// "df" (disabled message types) is 0 when sending locations is enabled, else 512 (locations).
		long dataLimit = AppGlobals.getConfig().getEnableSendLocation().getValue() ? 0 : 512L;
		sb.append(",\"");
		sb.append("df");
		sb.append("\":");
		sb.append(dataLimit);

		sb.append(",\"");
		sb.append("images");
		sb.append("\":");
		sb.append(AppGlobals.getConfig().getAllowImageMessage().getValue());

		// Supported audio codecs.
		sb.append(",\"");
		sb.append("codec");
		sb.append("\":[");
		AudioStreamManager codecs = ClientState.getAudioStreamManager();
		// The loop walks single-bit values from 1 until the shift overflows int to 0, which covers
		// all 32 bits. For a mask of 5 it lists the names for 1 and 4, skips null or empty names,
		// and writes commas only between names that were written.
		int mask = codecs.getFirstId();
		int count = 0;
		for (int value = 1; value != 0; value <<= 1) {
			if ((mask & value) != 0) {
				String fmt = codecs.getStreamName(value);
				if ((fmt != null) && (fmt.length() > 0)) {
					if (count > 0) {
						sb.append(",");
					}
					sb.append("\"");
					sb.append(fmt);
					sb.append("\"");
					count++;
				}
			}
		}
		sb.append("]}");
		return StringUtils.toUtf8Bytes(sb.toString());
	}

	private void setError(String value) {
		error = value;
		failed = true;
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(0);
	}
	
	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null) {
			return null;
		}
		VoiceConnection protocol = attempt.transport;
		if (protocol == null) {
			return null;
		}
		// Both paths sign with the signing key's user id; a config that is not none but has no
		// authenticator builds nothing and returns null.
		if (session.getAccountConfig().isNone()) {
			byte[] body = buildBody(status, statusMessage, ClientCore.getSigningKey().getAuthenticatorHandle().getUserId());
			return PacketBuilder.buildPlainPacket(false, body, authToken, protocol.getProtocol(), protocol.getStatusText(), host, null, null, null, null, null, false);
		} else {
			Authenticator authenticator = session.getAccountConfig().getAuthenticator();
			if (authenticator != null) {
				byte[] body = buildBody(status, statusMessage, ClientCore.getSigningKey().getAuthenticatorHandle().getUserId());
				return PacketBuilder.buildEncryptedPacket(false, body, authToken, protocol.getProtocol(), protocol.getStatusText(), host, null, null, null, null, authenticator, false);
			}
		}
		return null;
	}
	
	@Override
	protected int getTimeout() {
		final int DEFAULT_TIMEOUT_MS = 5000; // Default timeout: 5s.
		// The longer timeout applies only while connected; for example, 200 contacts give
		// max(5000, 10000) = 10000 ms plus a verbose log line, while 80 contacts stay at 5000.
		if (session.isConnectedToServer()) {
			int timeout = Math.max(DEFAULT_TIMEOUT_MS, session.getContacts().getCount() * 50); // Extend timeout for 50ms per contact, e.g. 5s + 500ms for 100 contacts.
			if (timeout > DEFAULT_TIMEOUT_MS) {
				Logger.v("Extending status update timeout to " + Integer.toString(timeout) + " ms");
			}
			return timeout;
		}
		return DEFAULT_TIMEOUT_MS;
	}

	@Override
	protected void onResponse(Attempt attempt) {
		ProtocolParser response = attempt.response;
		if ((response == null) || (response.getType() != 0)) {
			error = "unknown response";
			failed = true;
		} else {
			try {
				JSONObject o = new JSONObject(response.getBodyString());
				// This local error shadows the field, so this.error is needed to record the
				// server's text.
				String error = o.optString("error", "");
				if (error.length() == 0) {
					finished = true;
				} else {
					this.error = error;
					failed = true;
				}
			} catch (Throwable ex) {
				setError(ex.getClass().getName() + "; " + ex.getMessage());
			}
		}
	}
	
	@Override
	protected void onReadError(Attempt attempt) {
		// The error text is recorded before the base class handles the read error.
		setError("read error, " + attempt.errorText);
		super.onReadError(attempt);
	}

	@Override
	protected void onReadStarted(Attempt attempt) {
		// finished is set as soon as reading starts, before any response is parsed.
		finished = true;
	}

	@Override
	protected void onSendError(Attempt attempt) {
		setError("send error, " + attempt.errorText);
		super.onSendError(attempt);
	}

	public long getProfileTs() {
		return profileTs;
	}
}
