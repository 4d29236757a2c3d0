package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.JsonUtils;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.transport.api.Authenticator;

import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

/**
 * Fetches owner, admins and moderators of a channel from the current talk server.
 */
public class ChannelAdminDetailsRequest extends BaseConnection {

	private String channel;
	
	public ChannelAdminDetailsRequest(ClientCore session, String name) {
		super(session);
		
		channel = name;

		// With no server address no attempt is queued, so nothing is sent. The address is copied
		// so the attempt keeps its own instance.
		ServerAddress address = this.session.getTalkSession().getServerAddress();
		if (address != null)
			attempts.add(new Attempt(new ServerAddress(address)));
	}
	
	@Override
    protected VoiceConnection createTransport(Attempt attempt) {
		return new TcpConnection();
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null)
			return null;
        VoiceConnection transport = attempt.transport;
		byte[] packet = StringUtils.toUtf8Bytes(new StringBuilder()
                .append("{\"")
				.append("command")
                .append("\":\"")
				.append("channel_admin_details")
				.append("\",\"")
				.append("name")
                .append("\":")
				.append(JSONObject.quote(channel))
				.append(",\"")
	            .append("admin")
				.append("\":true}")
                .toString());
		if ((transport == null) || (packet == null)) {
			Logger.logWarning("Can't get channel admin details (can't create connection)");
			return null;
		}
		// Primary addresses get a packet built without a key. Other addresses need the active talk
		// stream as the key, or no packet is built.
		if (attempt.contact.isPrimary()) {
			return PacketBuilder.buildEncryptedPacket(true, packet, authToken, transport.getProtocol(),
                transport.getStatusText(), host, null, null, null, null, null, false);
		}
		else {
			Authenticator key = session.getActiveTalkStream();
			if (key != null) {
				return PacketBuilder.buildEncryptedPacket(true, packet, authToken, transport.getProtocol(),
                    transport.getStatusText(), host, null, null, null, null, key, false);
			}
			Logger.logWarning("Can't get channel admin details (can't encrypt data)");
		}
		return null;
	}

	@Override
	protected int getTimeout() {
		return 10000;
	}

	private ObjectArrayList admins;
	private ObjectArrayList moderators;
	private String owner;
	private boolean received;

	public ObjectArrayList getAdmins() {
		return admins;
	}

	public ObjectArrayList getModerators() {
		return moderators;
	}

	public String getChannel() {
		return channel;
	}

	public String getOwner() {
		return owner;
	}

	public boolean isReceived() {
		return received;
	}
	
	@Override
	protected void onResponse(Attempt attempt) {
        finished = true;
		String error = null;
		ProtocolParser parser = attempt.response;
		if ((parser != null) && (parser.getType() == 0)) {
			try {
				JSONObject response = new JSONObject(parser.getBodyString());
				// A null default is used so that any "error" field, even an empty one, counts as
				// failure.
				error = response.optString("error", null);
				if (error == null) {
					received = true;
					owner = response.optString("owner");
					// Missing arrays are passed on as null to toStringList.
					admins = JsonUtils.toStringList(response.optJSONArray("admin"), 13);
					moderators = JsonUtils.toStringList(response.optJSONArray("moderator"), 13);
				}
			}
			catch (Throwable ex) {
				error = "can't parse response";
			}
		}
		if (error != null) {
			Logger.logWarning("Failed to get admin details for " +
					channel + " (" + error + ")");
		}
	}
	
	@Override
	protected void onReadError(Attempt attempt) {
        failed = true;
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		super.onSendError(attempt);
		failed = true;
	}

}
