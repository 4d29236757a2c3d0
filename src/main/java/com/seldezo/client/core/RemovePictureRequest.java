/*
 * Request that asks a server over TCP to remove an image by id, trying a list of servers one at a
 * time. The constructor copies the primary flag and tag of the session's default address onto each
 * server string and queues the first one as an attempt. Each connect, send or read error queues
 * the next server. A type 0 response with no error field sets the removed flag that isRemoved
 * reports; any other response marks the request failed and logs why.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;

import java.util.ArrayList;

import org.json.JSONObject;

public class RemovePictureRequest extends BaseConnection {
	public RemovePictureRequest(ClientCore client, String[] servers, String id) {
		super(client, NetworkCore.SecondaryNetworkCore.getInstance());
		imageId = id;
		// With a null or empty list no address is added, so queueNextServer finds the list empty
		// and adds no attempt.
		if ((servers != null) && (servers.length > 0)) {
			ServerAddress sa = session.getTalkSession().getDefaultAddress();
			((ArrayList) servers_).ensureCapacity(servers.length - 1);
			for (String s: servers) {
				ServerAddress a = new ServerAddress(s, sa.isPrimary(), sa.getTag());
				servers_.add(a);
			}
		}
		queueNextServer();
	}
	
	private final String imageId;
	private final ObjectArrayList servers_ = new ButtonList();
	private boolean removed;
	
	private boolean queueNextServer() {
		if (attempts == null) {
			return false;
		}
		if (servers_.empty()) {
			return false;
		}
		// Taking the head of the list means servers are tried in the order given; false is
		// returned when attempts is null or no server is left.
		attempts.add(new Attempt((ServerAddress)servers_.get(0)));
		servers_.remove(0);
		return true;
	}
	
	/**
	 * Only the id is quoted; for the id abc the UTF-8 body is
	 * {"command":"remove_image","id":"abc"}.
	 */
	public static byte[] buildRemoveBody(String imageId) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append("command");
		sb.append("\":\"");
		sb.append("remove_image");
		sb.append("\",\"");
		sb.append("id");
		sb.append("\":");
		sb.append(JSONObject.quote(imageId));
		sb.append("}");
		return StringUtils.toUtf8Bytes(sb.toString());
	}
	
	@Override
	protected int getTimeout() {
		return 5000; // 5 seconds.
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return new TcpConnection();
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

		// Both branches build the same encrypted packet; a non-primary address also passes the
		// account's authenticator, while a primary one passes null.
		if (attempt.contact.isPrimary()) {
			byte[] body = buildRemoveBody(imageId);
			return PacketBuilder.buildEncryptedPacket(false, body, authToken, protocol.getProtocol(), protocol.getStatusText(), host, null, null, null, imageId, null, false);
		} else {
			Authenticator authenticator = session.getAccountConfig().getAuthenticator();
			byte[] body = buildRemoveBody(imageId);
			return PacketBuilder.buildEncryptedPacket(false, body, authToken, protocol.getProtocol(), protocol.getStatusText(), host, null, null, null, imageId, authenticator, false);				
		}
	}
	
	@Override
	protected void onConnectError(Attempt attempt) {
		queueNextServer();
	}

	@Override
	protected void onReadError(Attempt attempt) {
		queueNextServer();
	}

	@Override
	protected void onSendError(Attempt attempt) {
		queueNextServer();
	}

	@Override
	protected void onResponse(Attempt attempt) {
		String error = null;
		ProtocolParser response = attempt.response;
		// A null response, or one whose type is not 0, is invalid; its body text, if there is any,
		// goes into the logged message.
		if ((response == null) || (response.getType() != 0)) {
			error = "invalid response [";
			if (response != null) {
				error += response.getBodyString();
			}
			error += "]";
			failed = true;
		} else {
			try {
				JSONObject o = new JSONObject(response.getBodyString());
				String e = o.optString("error", "");
				if (e.length() == 0) {
					removed = true;
				} else {
					error = "server error [" + e + "]";
					failed = true;
				}
			} catch (Throwable ex) {
				error = "invalid json [" + response.getBodyString() + "]";
				failed = true;
			}
		}
		if (error != null) {
			Logger.w("Failed to remove picture (" + error + ")");
		}
	}

	public boolean isRemoved() {
		return removed;
	}
}
