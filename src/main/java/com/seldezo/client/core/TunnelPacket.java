/*
 * Represents an incoming data tunnel from a contact as a `ContactMessage`. `init` sets the stream
 * position, payload, rate value and codec, and stamps both creation and update times from the
 * elapsed-realtime clock. The codec serves as the key from `getKey` and decides the "encrypted"
 * wording in `toString`. Most message accessors return fixed null, zero, -1 or false values.
 * `getMessageId` returns the sort index given to the constructor, and `getStartMs` and `getEndMs`
 * expose the creation and update stamps.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.roster.Contact;
import app.transport.api.Codec;
import chat.messages.ContactMessage;
import contact.ChannelUser;

/**
 * Describes a data tunnel.
 */
public class TunnelPacket extends ContactEntry implements ContactMessage {

	// Constructor.
	public TunnelPacket(int sort, Contact contact) {
		super(contact);
		this.sortIndex = sort;
	}

	private byte[] payload;
	private int packetsPerSecond;
	private boolean flagged;
	/**
	 * `sequence` starts at 0 and is also what `getFlags` reports. `lastSequence` starts at -1.
	 */
	private int sequence = 0;
	private int lastSequence = -1;

	@Override
	public int getAttempts() {
		// The stream position set by `init` is what this accessor reports.
		return position;
	}

	@Override
	public byte[] getPayload() {
		return payload;
	}

	@Override
	public boolean isEncrypted() {
		return flagged;
	}

	@Override
	public int getFlags() {
		return sequence;
	}

	@Override
	public Contact getContact3() {
		return contact;
	}

	@Override
	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public int getSequence() {
		return sequence;
	}

	public int getLastSequence() {
		return lastSequence;
	}

	/**
	 * The tunnel stays fresh while under 45000 ms have passed since `updatedAt`. For example,
	 * `updatedAt` 10000 stays fresh until elapsed realtime reaches 55000.
	 */
	public boolean isFresh() {
		return (updatedAt + 45000) > SystemClock.elapsedRealtime();
	}

	/**
	 * Sets the tunnel parameters and resets its timestamps.
	 */
	public void init(int position, byte[] payload, int packetsPerSecond, Codec settings) {
		this.position = position;
		this.payload = payload;
		this.packetsPerSecond = packetsPerSecond;
		this.settings = settings;
		// Both stamps come from `elapsedRealtime`, the same monotonic clock `isFresh` reads, so
		// wall-clock changes do not affect freshness.
		updatedAt = createdAt = SystemClock.elapsedRealtime();
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setLastSequence(int lastSequence) {
		this.lastSequence = lastSequence;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	@Override
	public Codec getKey() {
		return settings;
	}

	@Override
	public contact.Contact getContact() {
		return contact;
	}

	@Override
	public String getSubject() {
		// A null sort key is returned as an empty string.
		String text = super.getSortKey();
		return (text != null) ? text : "";
	}

	@Override
	public int getPriority() {
		return packetsPerSecond;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (settings != null) {
			builder.append("encrypted ");
		} else {
			builder.append("unencrypted ");
		}
		builder.append("tunnel in [");
		builder.append(sortIndex);
		builder.append("] from ");
		builder.append(contact);
		builder.append(" (");
		builder.append(Analytics.getAudioStreams().getStreamName(position));
		builder.append(", ");
		// The printed figure is 1000 divided by `packetsPerSecond`, so 50 prints 20. A zero or
		// negative value prints 0 instead of dividing by zero.
		int interval = (packetsPerSecond > 0) ? (1000 / packetsPerSecond) : 0;
		builder.append(interval);
		builder.append(" packets/second)");
		return builder.toString();
	}

	public boolean isOutgoing() {
		return false;
	}

	public long getTimestamp() {
		return 0;
	}

	public boolean isStored() {
		return false;
	}

	@Override
	public String getHash() {
		return null;
	}

	public long getDuration() {
		return 0;
	}

	public String getText() {
		return null;
	}

	@Override
	public String getChannel() {
		return null;
	}

	@Override
	public long getTimeMs() {
		return 0;
	}

	public long getHistoryId() {
		return -1;
	}

	@Override
	public ChannelUser getAuthor() {
		return null;
	}

	@Override
	public String getRecipient() {
		return null;
	}

	@Override
	public boolean isAcknowledged() {
		return false;
	}

	@Override
	public long getMessageId() {
		// The sort index passed to the constructor doubles as the message id.
		return sortIndex;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public ChannelUser getAuthorInfo() {
		return getAuthor();
	}

	@Override
	public long getStartMs() {
		return createdAt;
	}

	@Override
	public long getEndMs() {
		return updatedAt;
	}

	@Override
	public boolean isPlayed() {
		return false;
	}

	@Override
	public String getContactName() {
		return null;
	}

	@Override
	public int getType() {
		return 1;
	}

	public String getId() {
		return null;
	}

}
