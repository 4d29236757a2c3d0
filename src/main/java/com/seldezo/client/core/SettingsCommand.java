package com.seldezo.client.core;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.shifts.ShiftManagerImpl;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.core.session.Session;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;

import org.json.JSONObject;

public class SettingsCommand extends BaseConnection {

	public SettingsCommand(ClientCore client) {
		super(client);
		attempts.add(new Attempt());
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(0);
	}

	private byte[] buildSettingsPayload() {
		boolean isServiceReady = session.isServiceReady();
		
		// This is 0 unless both the shift feature flag and the shift-timeout setting are on.
		int shiftTimeout = (ShiftManagerImpl.INSTANCE.getEnabledFlag().getValue() && AppGlobals.getConfig().getShiftTimeoutEnabled().getValue())
				? AppGlobals.getConfig().getShiftTimeoutSeconds().getValue()
				: 0;
		// Integer division converts milliseconds to whole seconds; 90000 becomes 90 and 1500
		// becomes 1.
		long timeoutSeconds = (isServiceReady ? NetworkConfig.getReadTimeoutExtended() : NetworkConfig.getReadTimeout()) / 1000;
		long udpTimeoutSeconds = (isServiceReady ? NetworkConfig.getPingTimeoutExtended() : NetworkConfig.getPingTimeout()) / 1000;

		Session streamSession = ClientState.getSession();
		// getAlwaysOn().getValue() is unboxed, so it must hold a Boolean.
		boolean autoStatuses = streamSession != null && streamSession.isConnected() && AppGlobals.getConfig().getAlwaysOn().getValue();
		String autoStatusServer = streamSession != null ? streamSession.getServerName() : null;
		String autoStatusText = streamSession != null ? streamSession.getStatus() : null;
		String autoStatusToken = streamSession != null ? streamSession.getUsername() : null;
		String autoStatusTokenKey = streamSession != null ? streamSession.getPassword() : null;

		StringBuilder buffer = TextBuilders.newBuilderWith("{");
		buffer.append(JSONObject.quote("command")).append(":").append(JSONObject.quote("subscribe"));
		buffer.append(",").append(JSONObject.quote("timeout")).append(":").append(timeoutSeconds);
		buffer.append(",").append(JSONObject.quote("udp_timeout")).append(":").append(udpTimeoutSeconds);
		buffer.append(",").append(JSONObject.quote("connection_cookie")).append(":").append(JSONObject.quote(session.getOwnerName()));
		buffer.append(",").append(JSONObject.quote("shift_timeout_sec")).append(":").append(shiftTimeout);
		buffer.append(",").append(JSONObject.quote("always_on")).append(":").append(autoStatuses);
		// These two members take both their field names and their values from the stream session
		// rather than from constants.
		buffer.append(",").append(JSONObject.quote(autoStatusServer)).append(":").append(JSONObject.quote(autoStatusText));
		buffer.append(",").append(JSONObject.quote(autoStatusToken)).append(":").append(JSONObject.quote(autoStatusTokenKey));
		buffer.append("}");
		return StringUtils.toUtf8Bytes(buffer.toString());
	}

	private void logError(String error) {
		LogKt.logWarning("Failed to send settings (" + error + ")");
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt != null) {
			VoiceConnection connection = attempt.transport;
			if (connection != null) {
				// Plain-text accounts get an unencrypted packet. Otherwise the account's
				// authenticator is required, and without it nothing is sent.
				if (session.getAccountConfig().isPlainText())
					return PacketBuilder.buildPlainPacket(false, buildSettingsPayload(), authToken, connection.getProtocol(), connection.getStatusText(), host, null, null, null, null, null, false);
				Authenticator channel = session.getAccountConfig().getAuthenticator();
				if (channel != null)
					return PacketBuilder.buildEncryptedPacket(false, buildSettingsPayload(), authToken, connection.getProtocol(), connection.getStatusText(), host, null, null, null, null, channel, false);
				logError("can't encrypt data");
			}
			else
				logError("can't create connection");
		}
		else
			logError("can't create packet");
		// Null tells the caller that no request could be built. The reason has already been
		// logged.
		return null;
	}

	@Override
	protected void onResponse(Attempt attempt) {
		ProtocolParser response = attempt.response;
		if ((response != null) && (response.getType() == 0)) {
			try {
				JSONObject json = new JSONObject(response.getBodyString());
				String error = json.optString("error", "");
				// Only a non-empty error field is acted on. A successful reply carries nothing
				// else that is read.
				if (!ImageUtils.isEmpty(error))
					logError(error);
			}
			catch (Throwable t) {
				logError("invalid json");
			}
		}
		else
			logError("invalid response");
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
