package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;

import org.json.JSONObject;

public class UserInfoCommand extends BaseConnection {

	public UserInfoCommand(ClientCore client, String username) {
		super(client);
		this.username = username;
		// Only one attempt is made, at the talk session's server. When that address is null, no
		// attempt is queued.
		ServerAddress userAddress = session.getTalkSession().getServerAddress();
		if (userAddress != null)
			attempts.add(new Attempt(new ServerAddress(userAddress)));
	}
	
	private String username;
	private String email;
	private boolean emailVerified;
	private String phone;
	private boolean phoneVerified;
	private boolean infoLoaded;
	
	public String getEmail() {
		return email;
	}
	
	public boolean isEmailVerified() {
		return emailVerified;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public boolean isPhoneVerified() {
		return phoneVerified;
	}
	
	public boolean isInfoLoaded() {
		return infoLoaded;
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return new TcpConnection();
	}

	private static byte[] buildRequest(String username) {
		StringBuilder builder = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "get_user_info", "\",\"");
		builder.append("username").append("\":").append(JSONObject.quote(username));
		builder.append("}");
		return StringUtils.toUtf8Bytes(builder.toString());
	}
	
	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt != null) {
			VoiceConnection connection = attempt.transport;
			if (connection != null) {
				// Plain-text contacts get a packet without a stream authenticator. Otherwise the
				// active talk stream is required to build the packet.
				if (attempt.contact.isPrimary())
					return PacketBuilder.buildEncryptedPacket(true, buildRequest(username), authToken, connection.getProtocol(), connection.getStatusText(), host, null, null, null, null, null, false);
				Authenticator channel = session.getActiveTalkStream();
				if (channel != null)
					return PacketBuilder.buildEncryptedPacket(true, buildRequest(username), authToken, connection.getProtocol(), connection.getStatusText(), host, null, null, null, null, channel, false);
				LogKt.logWarning("Can't request private info (can't encrypt data)");
			}
			else
				LogKt.logWarning("Can't request private info (can't create connection)");
		}
		// Null is returned when there is no transport, no authenticator, or no attempt.
		return null;
	}

	@Override
	protected void onResponse(Attempt attempt) {
		ProtocolParser response = attempt.response;
		// Only responses of type 0 are parsed.
		if ((response != null) && (response.getType() == 0)) {
			try {
				JSONObject json = new JSONObject(response.getBodyString());
				String error = json.optString("error", "");
				// An empty error means success. Missing fields become "" for strings and false for
				// flags.
				if (error.length() == 0) {
					email = json.optString("email");
					phone = json.optString("phone");
					json.optString("paypal");
					phoneVerified = json.optBoolean("phone_verified");
					emailVerified = json.optBoolean("email_verified");
					infoLoaded = true;
				}
				else
					LogKt.logWarning("Failed to get user info for " + username + " (" + error + ")");
			}
			catch (Throwable t) {
			}
		}
		// This is set whatever the outcome, so callers must check isInfoLoaded() for real data.
		finished = true;
	}

	@Override
	protected void onReadError(Attempt attempt) {
		// failed is set before delegating, so the base class already sees it.
		failed = true;
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		failed = true;
		super.onSendError(attempt);
	}

}
