package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.ChannelWithSettings;
import app.session.StringUtils;
import app.transport.api.Authenticator;

import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

/**
 * Sets the alert level of one channel in a single attempt. Only the first failure reason is kept.
 */
public class SetChannelAlertRequest extends BaseConnection {
	
	private ChannelWithSettings channel;
	private int level;

	private String failure;
	private boolean succeeded;

	public SetChannelAlertRequest(ClientCore session, ChannelWithSettings channel, int level) {
		super(session);
		this.channel = channel;
		this.level = level;
		attempts.add(new Attempt());
	}
	
	/**
	 * The body is rebuilt on each buildRequest call, so it reflects the channel name at send time.
	 */
	private byte[] createRequestBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append("command");
		sb.append("\":\"");
		sb.append("set_channel_alert");
		sb.append("\",\"");
		sb.append("name");
		sb.append("\":");
		sb.append(JSONObject.quote(channel.getName()));
		sb.append(",\"");
		sb.append("level");
		sb.append("\":");
		sb.append(level);
		sb.append("}");
		return StringUtils.toUtf8Bytes(sb.toString());
	}

	/**
	 * Later failures are ignored once one is recorded, so a send error following an earlier
	 * failure is neither stored nor logged again.
	 */
	private void setFailure(String failure) {
		if (this.failure == null) {
			this.failure = failure;
            Logger.logWarning("Failed to set " +
                    channel + " alert level to " +
                    level + " (" +
                    failure + ")");
		}
	}

	@Override
    protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(0);
	}
	
	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null) {
            setFailure("can't create packet");
			return null;
		}
        VoiceConnection connection = attempt.transport;
		if (connection == null) {
            setFailure("can't create connection");
			return null;
		}
		// Plaintext accounts skip the key. Encrypted accounts fail with "can't encrypt data" when
		// the account has no key.
		if (session.getAccountConfig().isPlaintext()) {
			return PacketBuilder.buildPlainPacket(
				false,
				createRequestBody(),
				authToken,
				connection.getProtocol(),
				connection.getStatusText(),
				host,
				null,
				null,
				null,
				null,
				null,
				false);
		}
		else {
			Authenticator key = session.getAccountConfig().getKey();
			if (key == null) {
                setFailure("can't encrypt data");
				return null;
			}
			return PacketBuilder.buildEncryptedPacket(false, createRequestBody(), authToken,
				connection.getProtocol(), connection.getStatusText(), host, null, null,
				null, null, key, false);
		}
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected void onResponse(Attempt attempt) {
		ProtocolParser parser = attempt.response;
		if ((parser == null) || (parser.getType() != 0)) {
            setFailure("invalid response");
		}
		else {
			try {
				JSONObject response = new JSONObject(parser.getBodyString());
				String error = response.optString("error", "");
				// A missing or empty "error" field counts as success.
				if (!ImageUtils.isEmpty(error)) {
					setFailure(error);
				}
				else {
					succeeded = true;
					channel.setAlertLevel(level);
					Logger.logInfo("Set " +
                            channel + " alerts level to " +
                            level);
				}
			}
			catch (Throwable ex) {
                setFailure("invalid json");
			}
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
        setFailure("read error");
		super.onReadError(attempt);
	}
	
	@Override
	protected void onSendError(Attempt attempt) {
        setFailure("send error");
		super.onSendError(attempt);
	}

	public boolean isSucceeded() {
		return succeeded;
	}

}
