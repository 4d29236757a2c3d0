/*
 * Frames audio payloads and writes them through either a Peer or a Transport, numbering each
 * non-empty payload with a running sequence. When a peer is set it takes precedence and each
 * payload gets a compact binary header; otherwise a text header with recipient, message id,
 * sequence, duration and length is written ahead of the payload on the transport. The recipient
 * text is formatted once in the constructor and kept as a String, so later changes to the
 * ServerAddress do not alter it.
 */
package app.expiry;

import app.session.StringUtils;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;

public class OutgoingMessage {
	private int sequence;
	private int messageId;
	private int duration;
	private String description = "";
	private Transport transport;
	private Peer peer;
	private ServerAddress message;

	public OutgoingMessage(ServerAddress message, int messageId, int duration, Transport transport, Peer peer) {
		this.message = message;
		this.description = message.format(true);
		this.messageId = messageId;
		this.duration = duration;
		this.transport = transport;
		this.peer = peer;
	}

	public ServerAddress getMessage() {
		return this.message;
	}

	public int getSequence() {
		return this.sequence;
	}

	/**
	 * True when no peer is set, which means send takes the text-header transport path.
	 */
	public boolean isDirect() {
		return this.peer == null;
	}

	public void setSequence(int value) {
		this.sequence = value;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void send(byte[] data) {
		if (data != null && data.length > 0) {
			// The peer path wins even when a transport is also set.
			if (this.peer != null) {
				int mt = this.messageId;
				int mi = this.sequence;
				// 8-byte little-endian header: length (2), message id (4), sequence (2)
				byte[] hdr = new byte[]{(byte) (data.length & 255), (byte) ((data.length & '\uff00') >> 8),
						(byte) (mt & 255), (byte) ((mt & '\uff00') >> 8), (byte) ((mt & 16711680) >> 16), (byte) ((mt & -16777216) >> 24),
						(byte) (mi & 255), (byte) ((mi & '\uff00') >> 8)};
				// For 300 bytes of data the length field holds 0x2C, 0x01; only the low 16 bits of
				// the length and of the sequence fit, so a sequence of 65536 is written as 0, 0.
				byte[] frame = AudioUtils.allocateBytes(data.length + 8);
				System.arraycopy(hdr, 0, frame, 0, 8);
				System.arraycopy(data, 0, frame, 8, data.length);
				this.peer.write(frame, 0, frame.length);
			} else if (this.transport != null) {
				String id = this.description;
				int mid = this.messageId;
				int pid = this.sequence;
				int dur = this.duration;
				int length = data.length;
				// A blank line ends the text header and cl gives the payload size; for example
				// message id 7, sequence 2 and 300 bytes yield the lines mid:7, pid:2 and cl:300.
				byte[] header = id != null ? StringUtils
						.toUtf8Bytes("LT\nto:" + id + "\nct:a\nmid:" + mid + "\npid:" + pid + "\ndur:" + dur + "\ncl:" + length + "\n\n") : null;
				if (header != null) {
					byte[] packet = AudioUtils.allocateBytes(header.length + data.length);
					System.arraycopy(header, 0, packet, 0, header.length);
					System.arraycopy(data, 0, packet, header.length, data.length);
					this.transport.write(packet, 0, packet.length);
				}
			}

			// Advances after every non-empty payload, even when neither peer nor transport is set
			// and nothing is written; null or empty data leaves it unchanged.
			++this.sequence;
		}

	}
}
