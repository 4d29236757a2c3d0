/*
 * Queued message that stores its chunk list and payload in its own fields and answers false to
 * isLocked, isHidden and isConnected. canPlay adds a setCounters call with span, offset and flag.
 */
package app.history;

import java.util.List;

public class QueuedBinaryMessage extends QueuedMessage {
	
	/*****
	 * Plays this item and updates its counters afterwards.
	 */
	@Override
	public boolean canPlay(RingBufferFile recorder, ImageDiskCache disk) {
		boolean handled = super.canPlay(recorder, disk);
		// This is called with the fields as they stand after super.canPlay returns, even when the
		// result is false.
		setCounters(span, offset, flag);
		return handled;
	}

	@Override
	protected List<byte[]> getChunks() {
		return chunks;
	}
	
	@Override
	protected byte[] getPayload() {
		return data;
	}
	
	@Override
	protected void setChunks(List<byte[]> data) {
		chunks = data;
	}
	
	@Override
	protected void setPayload(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Chunks.
	 */
	private List<byte[]> chunks;
	
	/**
	 * Binary data.
	 */
	private byte[] data;

	@Override
	public boolean isLocked() {
		return false;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}
}
