/*
 * Asks one server for the nearest supernodes with a find_nearest command over TCP. The server is
 * the single attempt's contact, and the password and username fill the base class's authToken and
 * host fields, which buildRequest puts into the packet. The reply's "location" array is parsed
 * into valid server addresses. The request finishes once at least one valid address is found, and
 * otherwise fails.
 */
package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupernodeListRequest extends BaseConnection {
	private List<ServerAddress> supernodes;

	public SupernodeListRequest(ClientCore core, ServerAddress server, String password, String username) {
		super(core);
		// These fields are read by buildRequest when the packet is built.
		this.authToken = password;
		this.host = username;
		Attempt a = new Attempt();
		a.contact = server;
		attempts.add(a);
	}

	@Override
	protected VoiceConnection createTransport(Attempt a) {
		return new TcpConnection();
	}

	@Override
	protected byte[] buildRequest(Attempt a) {
		if (a == null) {
			return null;
		}
		VoiceConnection c = a.transport;
		if (c == null) {
			return null;
		}
		byte[] body = StringUtils.toUtf8Bytes("{\"command\":\"find_nearest\"}");
		byte[] res = PacketBuilder.buildPacketWithOptions(false, body, authToken, c.getProtocol(), c.getStatusText(), true, host, null, null, null, null, null, null, false);
		return res;
	}

	@Override
	protected void onResponse(Attempt a) {
		ProtocolParser p = a.response;
		// Type 0 carries a JSON body
		if ((p != null) && (p.getType() == 0)) {
			try {
				JSONObject o = new JSONObject(p.getBodyString());
				String error = o.optString("error", "");
				if (error.length() == 0) {
					// If "location" is missing, getJSONArray throws. The empty catch below
					// swallows that, so the request ends up failed.
					JSONArray arr = o.getJSONArray("location");
					for (int i = 0; i < arr.length(); i++) {
						String addr = arr.optString(i, "");
						ServerAddress s = new ServerAddress(addr);
						if (s.isValid()) {
							if (supernodes == null) {
								supernodes = new ArrayList<ServerAddress>();
								// finished is set on the first valid address. Later entries are
								// still added to the same list.
								finished = true;
							}
							supernodes.add(s);
						}
					}
				}
			}
			catch (Throwable ex) {}
		}
		// Examples: an error field, an empty array, only invalid addresses, an unparseable body or
		// a non-JSON reply.
		if (!finished) { // No data
			failed = true;
		}
	}

	@Override
	protected void onReadError(Attempt a) {
		failed = true;
		super.onReadError(a);
	}

	@Override
	protected void onSendError(Attempt a) {
		failed = true;
		super.onSendError(a);
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	/**
	 * Returns null unless the reply held at least one valid address.
	 */
	public List<ServerAddress> getSupernodes() {
		return supernodes;
	}

}
