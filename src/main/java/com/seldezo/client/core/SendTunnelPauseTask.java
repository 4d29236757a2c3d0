/*
 * Sends a message_pause request for one tunnel to a single server, over TCP or UDP as chosen at
 * construction. buildRequest writes JSON with an optional uid and the size. onResponse treats a
 * type 0 reply with an empty error as success: it logs, marks the task paused and, on the first
 * success, notifies the owning voice message if that message is waiting. A lost packets error is
 * remembered for hasLostPackets.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class SendTunnelPauseTask extends BaseConnection {
	// Initialization.

	public SendTunnelPauseTask(ClientCore session, Contact to, ServerAddress server, boolean tcp, String messageId, int tunnelId, int size) {
		super(session);
		this.contact = to;
		this.uid = messageId;
		this.tcp = tcp;
		this.tunnelId = tunnelId;
		this.size = size;
		// A null server adds no attempt at all.
		if (server != null) {
			Attempt attempt = new Attempt();
			attempt.contact = server;
			this.attempts.add(attempt);
		}
	}

	protected Contact contact;
	protected String uid;
	protected boolean tcp;
	protected int tunnelId;
	protected int size;

	// Internal status.

	private boolean paused;
	private boolean lostPackets;

	// Event handlers.

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt) {
		// 3 is TCP, 2 is UDP.
		return newPacket(tcp ? 3 : 2);
	}

	@Override
	protected byte[] buildRequest(Attempt attempt) {
		// Validate.
		if (attempt == null) {
			return null;
		}
		if (this.contact == null) {
			return null;
		}
		VoiceConnection transport = attempt.transport;
		if (transport == null) {
			return null;
		}

		// Start building packet.
		StringBuilder payload = new StringBuilder("{");
		payload.append("\"").append("command").append("\":\"").append("message_pause").append("\"");

		// Add message id.
		if (!ImageUtils.isEmpty(this.uid)) {
			TextBuilders.appendThree(payload, ",\"", "uid", "\":");
			payload.append(JSONObject.quote(this.uid));
		}

		// Add chunk size.
		TextBuilders.appendThree(payload, ",\"", "size", "\":");
		// The size is written as a bare number, and tunnelId appears only in log lines. For
		// example, uid "m1" and size 320 give {"command":"message_pause","uid":"m1","size":320}.
		payload.append(size).append("}");

		// Build encrypted packet.
		return PacketBuilder.buildPacketWithOptions(false, StringUtils.toUtf8Bytes(payload.toString()), authToken, transport.getProtocol(),
				transport.getStatusText(), true, host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false);
	}

	@Override
	protected void onResponse(Attempt attempt) {
		// Parse response and update attempt.
		String error = null;
		ProtocolParser packet = attempt.response;
		if ((packet != null) && (packet.getType() == 0)) {
			try {
				JSONObject json = new JSONObject(packet.getBodyString());
				error = json.optString("error", "");
			} catch (Throwable ignored) {
				error = "invalid json";
			}
		} else {
			error = "unknown error";
		}
		if (ImageUtils.isEmpty(error)) {
			StringBuilder sb = TextBuilders.newBuilderWith("Sent tunnel pause [").append(tunnelId).append("] to ").append(contact).append(" (");
			sb.append(!tcp ? "UDP " : "TCP ");
			TextBuilders.logBuilderOutput(sb, attempt.contact, ")");
			// Notify the owning tunnel on the first successful pause.
			if (!paused) {
				// Any instance that reaches a successful response must be an
				// OutgoingVoiceMessage.TunnelPauseHandler, or this cast throws ClassCastException.
				OutgoingVoiceMessage.TunnelPauseHandler handler = (OutgoingVoiceMessage.TunnelPauseHandler)this;
				// waitingForPause on the owner decides whether to notify. pauseAcknowledged is set
				// before onPauseAcknowledged runs, so the flag is already true inside that call.
				if (handler.owner.waitingForPause) {
					handler.owner.pauseAcknowledged = true;
					handler.owner.onPauseAcknowledged();
				}
			}
			// Set after the check above, so later successful responses skip the notification.
			paused = true;
		} else {
			// The |= keeps this true once any response reports lost packets, matched ignoring
			// case.
			lostPackets |= error.equalsIgnoreCase("lost packets");
			StringBuilder sb = TextBuilders.newBuilderWith("Failed to send tunnel pause [").append(tunnelId).append("] to ").append(contact).append(" (");
			sb.append(!tcp ? "UDP " : "TCP ").append(attempt.contact).append(", ").append(error).append(")");
			Logger.logWarning(sb.toString());
		}
	}

	@Override
	protected void onReadError(Attempt attempt) {
		// Log warning and complete.
		StringBuilder sb = TextBuilders.newBuilderWith("Failed to send tunnel pause [").append(tunnelId).append("] to ").append(contact).append(" (");
		sb.append(tcp ? "TCP " : "UDP ").append(attempt.contact).append(", read error)");
		Logger.logWarning(sb.toString());
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
		// Log warning and complete.
		StringBuilder sb = TextBuilders.newBuilderWith("Failed to send tunnel pause [").append(tunnelId).append("] to ").append(contact).append(" (");
		sb.append(tcp ? "TCP " : "UDP ").append(attempt.contact).append(", send error)");
		Logger.logWarning(sb.toString());
		super.onSendError(attempt);
	}

	// Public API.

	public boolean hasLostPackets() {
		return lostPackets;
	}

	public boolean isPaused() {
		return paused;
	}
}
