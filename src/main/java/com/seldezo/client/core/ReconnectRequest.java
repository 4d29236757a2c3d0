/*
 * Runs one reconnect exchange over TCP against the account's server address. The constructor
 * queues a single Attempt. `createTransport` supplies a `TcpConnection`, and `buildRequest` wraps
 * a JSON reconnect command in an encrypted packet. `onResponse` parses the reply and, on success,
 * stores the client and server timestamps and detaches the TCP transport. The inherited `finished`
 * and `failed` flags record the outcome, and the getters expose the results afterwards.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.TcpConnection;
import app.expiry.Transport;
import app.expiry.VoiceConnection;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import org.json.JSONObject;

/**
 * Attempts to reconnect to sn using the connection cookie and
 * receives the client and server timestamps.
 */
public class ReconnectRequest extends BaseConnection {

	public ReconnectRequest(ClientCore client, String authToken, String host, String lcid) {
		super(client);

		this.authToken = authToken;
		this.host = host;
		this.localChannelId = lcid;

		// Exactly one attempt exists, aimed at the server address from the account configuration.
		Attempt attempt = new Attempt();
		attempt.contact = client.getAccountConfig().getServerAddress();
		attempts.add(attempt);
	}

	/**
	 * These stay null or -1 unless a successful reply arrives. -1 also remains when the reply
	 * omits `clts` or `cts`.
	 */
	private Transport connectionInfo = null;
	private long clientTimestamp = -1;
	private String localChannelId;
	private long serverTimestamp = -1;

	/**
	 * With lcid "abc" the body is {"command":"reconnect","connection_cookie":"<owner
	 * name>","lcid":"abc"}. The owner name is placed between literal quotes, while lcid goes
	 * through `JSONObject.quote`.
	 */
	private byte[] buildRequestBody() {
		StringBuilder builder = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "reconnect", "\",\"");
		builder.append("connection_cookie");
		builder.append("\":\"");
		builder.append(session.getOwnerName());
		builder.append("\"");
		if (localChannelId != null) {
			builder.append(",\"");
			builder.append("lcid");
			builder.append("\":");
			builder.append(JSONObject.quote(localChannelId));
		}

		return TextBuilders.encodeToBytes(builder, "}");
	}

	private void logFailure(String reason) {
		Logger.w("Failed to reconnect to sn (" + reason + ")");
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		return new TcpConnection();
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null) {
			logFailure("can't create packet");
			return null;
		}
		VoiceConnection conn = attempt.transport;
		if (conn == null) {
			logFailure("can't create connection");
			return null;
		}

		// Primary addresses get a packet built without a public key. Other addresses need the
		// account's public key, and without one no packet is produced.
		if (attempt.contact.isPrimary()) {
			return PacketBuilder.buildEncryptedPacket(false, buildRequestBody(),
				this.authToken, conn.getProtocol(), conn.getStatusText(), host,
				null, null, null, null, null, false);
		} else {
			Authenticator pk = session.getAccountConfig().getPublicKey();
			if (pk != null) {
				return PacketBuilder.buildEncryptedPacket(false, buildRequestBody(),
					this.authToken, conn.getProtocol(), conn.getStatusText(), host,
					null, null, null, null, pk, false);
			} else {
				logFailure("can't encrypt data");
				return null;
			}
		}
	}

	@Override
	protected void onResponse(Attempt attempt) {
		if ((attempt.response != null) && (attempt.response.getType() == 0)) {
			Authenticator pk = session.getAccountConfig().getPublicKey();
			// The signature check is skipped for primary addresses, matching `buildRequest`, which
			// builds their packet without a key.
			if (!attempt.contact.isPrimary() && !attempt.response.verify(pk)) {
				Logger.w("Reconnect error: Cannot verify sn signature");
			} else {
				try {
					JSONObject json = new JSONObject(attempt.response.getBodyString());

					String status = json.optString("status", "");
					TcpConnection conn = (TcpConnection)attempt.transport;
					// Success needs a status of "success" in any letter case plus a TCP transport.
					// Detaching hands the open connection to callers of `getConnectionInfo`.
					if ((conn != null) && status.equalsIgnoreCase("success")) {
						clientTimestamp = json.optLong("clts", -1);
						serverTimestamp = json.optLong("cts", -1);
						finished = true;
						connectionInfo = conn.detachTransport();
					}
				} catch (Throwable e) {
					// Do nothing.
				}
			}
		}
		// Every path that did not set `finished` ends as failed, including a wrong response type,
		// a bad signature, a parse exception swallowed above, or a non-success status.
		if (!finished) {
			failed = true;
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
		// Failure is flagged before the base handler runs, so it is already set when that handler
		// proceeds.
		failed = true;
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		failed = true;
		super.onSendError(attempt);
	}

	public long getServerTimestamp() {
		return serverTimestamp;
	}

	public long getClientTimestamp() {
		return clientTimestamp;
	}

	public Transport getConnectionInfo() {
		return connectionInfo;
	}

	@Override
	protected int getTimeout() {
		return 5000; // 5 seconds.
	}

}
