package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.text.TextBuilders;

import com.seldezo.core.ServerAddress;

import java.util.List;

/**
 * Reports online status with a list of redirect addresses. The reply only needs to start arriving.
 */
public class RedirectStatusRequest extends BaseConnection {
	
    private final List<ServerAddress> redirects;
	/**
	 * The connection is kept so cancel can disconnect it.
	 */
	private TcpConnection connection;

	public RedirectStatusRequest(ClientCore session, String authToken, String host,
        List<ServerAddress> redirects, ServerAddress address) {
		
		super(session);

		this.authToken = authToken;
		this.host = host;
		this.redirects = redirects;

		attempts.add(new Attempt(address));
	}

	@Override
	public void cancel() {
		super.cancel();
		if (connection != null)
			connection.disconnect();
	}

	@Override
    protected VoiceConnection createTransport(Attempt attempt) {
		connection = new TcpConnection();
		return connection;
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null)
			return null;
        VoiceConnection transport = attempt.transport;
		if (transport == null)
			return null;

		List<ServerAddress> list = redirects;
		StringBuilder sb = new StringBuilder();
        sb.append("{\"")
                .append("command").append("\":\"")
                .append("status_update").append("\",\"")
                .append("status").append("\":\"")
                .append("online").append("\",\"")
				.append("redirect_to").append("\":[");
		if (list != null) {
			boolean first = true;
			for (ServerAddress redirectAddress : list) {
				// Null entries are skipped, and the comma goes before every entry but the first,
				// e.g. ["a","b"]. A null or empty list sends [].
				if (redirectAddress != null) {
					if (!first)
						sb.append(",");
		            sb.append("\"");
		            sb.append(redirectAddress.format(false));
		            sb.append("\"");
					first = false;
				}
			}
		}

		return PacketBuilder.buildPacketWithOptions(
			false,
			TextBuilders.encodeToBytes(sb, "]}"),
			authToken,
			transport.getProtocol(),
			transport.getStatusText(),
			true,
			host,
			null,
			null,
			null,
			null,
			null,
			null,
			false);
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
		// The request is complete as soon as reading starts, and the body is marked parsed without
		// being read.
		attempt.parsed = true;
		finished = true;
	}

    @Override
    protected void onSendError(Attempt attempt) {
        failed = true;
        super.onSendError(attempt);
    }

}
