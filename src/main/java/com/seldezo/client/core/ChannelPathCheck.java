/*
 * Asks the server whether a channel path is available and records its answer. The constructor
 * hands the secondary network core to the base connection and adds one attempt, but only when the
 * talk session has a server address. That attempt reuses the address's primary flag and tag with
 * the current roster contact. buildRequest sends a JSON command holding the path over a new TCP
 * transport. onResponse turns the reply into either the available flag or an error string, which
 * callers read through isAvailable and isInvalidPath.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

public class ChannelPathCheck extends BaseConnection {

	public ChannelPathCheck(ClientCore clientCore, String path) {
		super(clientCore, NetworkCore.SecondaryNetworkCore.getInstance());
		this.path = path;
		ServerAddress address = session.getTalkSession().getServerAddress();
		if (address != null) {
			// When the session has no server address, no attempt is added and the attempt list
			// stays empty.
			Attempt a = new Attempt(new ServerAddress(clientCore.getCurrentRoster().getContact(), address.isPrimary(), address.getTag()));
			attempts.add(a);
		}
	}
	
	private String path;
	private volatile boolean available;
	private String error;

	@Override
	protected VoiceConnection createTransport(Attempt a) {
		return new TcpConnection();
	}
	
	@Override
	protected byte[] buildRequest(Attempt a) {
		JSONObject json = new JSONObject();
		byte[] body = null;
		// Any failure while building the JSON is only logged, which leaves body null. The request
		// then yields null below.
		try {
			json.put("command", "channel_check_path");
			json.put("path", path);
			body = StringUtils.toUtf8Bytes(json.toString());
		}
		catch (Throwable e) {
			Logger.logException("Failed generating profile path check json", e);
		}
		if (a != null) {
			if (a.transport != null && body != null) {
				// Primary contacts get a chunk packet built without an authenticator. Any other
				// contact needs the session's active talk stream, and without one the method falls
				// through to return null.
				if (a.contact.isPrimary()) {
					return PacketBuilder.buildChunkPacket(true, body, authToken, a.transport.getProtocol(), a.transport.getStatusText(), host, null, "channel_check_path", 0, null, null, null);
				}
				Authenticator auth = session.getActiveTalkStream();
				if (auth != null) {
					return PacketBuilder.buildChunkPacket(true, body, authToken, a.transport.getProtocol(), a.transport.getStatusText(), host, null, "channel_check_path", 0, null, null, auth);
				}
			}
			else {
				Logger.logError("Can't set profile data (can't create connection)");
			}
		}
		return null;
	}
	
	@Override
	protected void onResponse(Attempt a) {
		ProtocolParser response = a.response;
		// Only responses of type 0 are parsed. Other types leave available false and failed
		// unchanged.
		if (response == null || response.getType() != 0) {
			return;
		}
		try {
			JSONObject result = new JSONObject(response.getBodyString());
			// An empty or missing "error" counts as success. On success, a missing "available" key
			// reads as false through optBoolean.
			String err = result.optString("error", "");
			if (err.length() == 0) {
				available = result.optBoolean("available");
			}
			else {
				failed = true;
				error = err;
			}
		}
		catch (Throwable e) {
			failed = true;
		}
	}

	public boolean isAvailable() {
		return available;
	}
	
	public boolean isInvalidPath() {
		return "invalid path".equals(error);
	}
	
	@Override
	protected int getTimeout() {
		// Allows 10000 for the check, twice the 5000 that StatusUnsubscribe uses.
		return 10000;
	}
}
