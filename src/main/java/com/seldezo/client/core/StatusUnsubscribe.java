/*
 * Tells host to stop sending status updates, using the given auth token and one attempt that has
 * no contact. buildRequest sends a fixed JSON unsubscribe command, either as a plain packet or
 * encrypted with the account's authenticator, depending on the account config. Any missing piece
 * (attempt, transport, authenticator) is logged and yields no request. A response, or even the
 * start of reading one, marks the task finished. Send and read errors mark it failed, log, and
 * then defer to the base handling.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;

public class StatusUnsubscribe extends BaseConnection {
	
	public StatusUnsubscribe(ClientCore clientCore, String authToken, String host) {
		super(clientCore);
		this.authToken = authToken;
		this.host = host;
		Attempt a = new Attempt();
		a.contact = null;
		attempts.add(a);
	}
		
	private void logError(String reason) {
		Logger.logError("Failed to unsubscribe from statuses (" + reason + ")");
	}

	@Override
	protected VoiceConnection createTransport(Attempt a) {
		// The transport comes from newPacket with argument 0, unlike ChannelPathCheck, which
		// builds a TcpConnection directly.
		return newPacket(0);
	}
	
	@Override
	protected byte[] buildRequest(Attempt a) {
		if (a == null) {
			logError("can't create packet");
			return null;
		}
		if (a.transport == null) {
			logError("can't create connection");
			return null;
		}
		// Plain-text accounts need no authenticator. Otherwise a null authenticator means nothing
		// can be sent.
		if (session.getAccountConfig().isPlainText()) {
			return PacketBuilder.buildPlainPacket(false, StringUtils.toUtf8Bytes("{\"command\":\"unsubscribe\"}"), authToken, a.transport
					.getProtocol(), a.transport.getStatusText(), host, null, null, null, null, null, false);
		}
		else {
			Authenticator auth = session.getAccountConfig().getAuthenticator();
			if (auth != null) {
				return PacketBuilder.buildEncryptedPacket(false, StringUtils.toUtf8Bytes("{\"command\":\"unsubscribe\"}"), authToken, a.transport
						.getProtocol(), a.transport.getStatusText(), host, null, null, null, null, auth, false);
			}
			else {
				logError("can't encrypt data");
				return null;
			}
		}
	}
	
	@Override
	protected void onResponse(Attempt a) {
		finished = true;
	}

	@Override
	protected void onReadError(Attempt a) {
		failed = true;
		logError("read error");
		super.onReadError(a);
	}
	
	@Override
	protected void onReadStarted(Attempt a) {
		// The reply body is not needed, so the first sign of a read marks the attempt parsed and
		// the task finished.
		a.parsed = true;
		finished = true;
	}
	
	@Override
	protected void onSendError(Attempt a) {
		failed = true;
		logError("send error");
		super.onSendError(a);
	}
	
	@Override
	protected int getTimeout() {
		// Allows 5000 for the call, half the 10000 that ChannelPathCheck uses.
		return 5000;
	}
}
