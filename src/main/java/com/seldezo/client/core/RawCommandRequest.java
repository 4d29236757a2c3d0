package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.VoiceConnection;
import app.session.StringUtils;

/**
 * Sends a bare command or a prebuilt payload and treats any reply as completion.
 */
public class RawCommandRequest extends BaseConnection {

	private byte[] payload;

	RawCommandRequest(ClientCore session, String command) {
		super(session);
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append("command");
		sb.append("\":\"");
		// The command is inserted verbatim between quotes, unescaped.
		sb.append(command);
		sb.append("\"}");
		payload = StringUtils.toUtf8Bytes(sb.toString());
		Attempt attempt = new Attempt();
		// The attempt has no fixed address.
		attempt.contact = null;
		attempts.add(attempt);
	}

	RawCommandRequest(ClientCore session, byte[] payload) {
		super(session);
		this.payload = payload;
		Attempt attempt = new Attempt();
		attempt.contact = null;
		attempts.add(attempt);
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
        VoiceConnection transport = attempt.transport;
		if (transport == null) {
			return null;
		}
		return PacketBuilder.buildPacketWithOptions(false, payload, authToken,
			transport.getProtocol(), transport.getStatusText(), !session.getAccountConfig().isPlaintext(), host,
			null, null, null, null, null, null, false);
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected void onResponse(Attempt attempt) {
        finished = true;
	}

	@Override
	protected void onReadError(Attempt attempt) {
        failed = true;
		super.onReadError(attempt);
	}

	@Override
	protected void onReadStarted(Attempt attempt) {
        // Completion counts from the start of reading, so the body content never matters.
        finished = true;
	}

    @Override
    protected void onSendError(Attempt attempt) {
        failed = true;
        super.onSendError(attempt);
    }
}
