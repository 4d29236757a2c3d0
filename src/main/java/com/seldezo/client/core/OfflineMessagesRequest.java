/*
 * Asks the server for offline messages with a single offline_get request that includes channel
 * alerts. It uses one attempt on a transport from newPacket(0). Any reply ends the request. A JSON
 * reply with an empty error field is logged as success, and anything else is reported. Only the
 * first error text is stored and logged.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import org.json.JSONObject;

public class OfflineMessagesRequest extends BaseConnection {
	private String error;
	private byte[] request;
	private boolean extendTimeout;

	public OfflineMessagesRequest(ClientCore core, boolean extendTimeout) {
		super(core);
		this.extendTimeout = extendTimeout;
		// The request bytes are built once here and reused each time buildRequest runs.
		String s = "{\"command\":\"offline_get\",\"channel_alerts\":true}";
		request = StringUtils.toUtf8Bytes(s);
		Attempt a = new Attempt();
		a.contact = null;
		attempts.add(a);
	}

	@Override
	protected VoiceConnection createTransport(Attempt a) {
		return newPacket(0);
	}

	@Override
	protected byte[] buildRequest(Attempt a) {
		if (a == null) {
			return null;
		}

		VoiceConnection c = a.transport;
		if (c == null) {
			reportError("Can't create connection");
			return null;
		}

		// The sixth argument is true unless the account is anonymous.
		byte[] res = PacketBuilder.buildPacketWithOptions(false, request, authToken, c.getProtocol(), c.getStatusText(), !session.getAccountConfig().isAnonymous(), host, null, null, null, null, null, null, false);
		return res;
	}

	@Override
	protected int getTimeout() {
		if (extendTimeout) {
			// Large contact lists need more time
			int estimatedContactCount = session.getContacts().getCount();
			final int timeoutPerContact = 30;
			// Example: 500 contacts times 30 gives 15000 ms. 100 contacts gives 3000, which is
			// raised to the 5000 ms floor.
			int t = Math.max(5000, estimatedContactCount * timeoutPerContact);
			if (t > 5000) {
				LogKt.v("Extending offline message check timeout to " + t + " ms");
			}
			return t;
		}
		return 5000;
	}

	@Override
	protected void onResponse(Attempt a) {
		ProtocolParser p = a.response;
		// Type 0 carries a JSON body
		if ((p != null) && (p.getType() == 0)) {
			try {
				JSONObject o = new JSONObject(p.getBodyString());
				String error = o.optString("error", "");
				// A server error field is reported but does not set failed. Only a body that fails
				// to parse sets failed here.
				if (error.length() == 0) {
					LogKt.v("Check offline succeeded");
				}
				else {
					reportError(error);
				}
			}
			catch (Throwable ex) {
				failed = true;
				reportError("invalid json [" + p.getBodyString() + "]");
			}
		}
		else {
			reportError("invalid response [" + ((p == null) ? "" :  p.getBodyString()) + "]");
		}
		// This is set whatever the reply was, so the single attempt is never retried.
		finished = true; // Stop processing
	}

	@Override
	protected void onReadError(Attempt a) {
		// failed is set and the error reported before the base class handles the read error.
		failed = true;
		reportError("failed to receive response");
		super.onReadError(a);
	}

	@Override
	protected void onSendError(Attempt a) {
		failed = true;
		reportError("failed to send request");
		super.onSendError(a);
	}

	// Only the first error is kept and logged
	private void reportError(String s) {
		if (ImageUtils.isEmpty(error)) {
			error = s;
			LogKt.w("Failed to check offline messages (" + error + ")");
		}
	}
}
