/*
 * Pending message that keeps its own chunk list and binary payload and reports isLocked, isHidden
 * and isConnected as false. After the inherited canPlay it pushes span, offset and flag into
 * setCounters.
 */
package app.history;

import java.util.List;

public class PendingBinaryMessage extends PendingMessage {
	/*****
	 * Plays this item and updates its counters afterwards.
	 */
	@Override
	public boolean canPlay(RingBufferFile buffer, ImageDiskCache disk) {
		boolean handled = super.canPlay(buffer, disk);
		// This runs whether or not super.canPlay handled the item, using the values left after
		// that call.
		setCounters(span, offset, flag);
		return handled;
	}

	@Override
	protected List<byte[]> getChunks() {
		return chunks;
	}

	@Override
	protected byte[] getPayload() {
		return binary;
	}
	
	@Override
	protected void setChunks(List<byte[]> data) {
		chunks = data;
	}

	@Override
	protected void setPayload(byte[] data) {
		binary = data;
	}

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

	/*****
	 * Chunks.
	 */
	private List<byte[]> chunks;
	
	/*****
	 * Binary data.
	 */
	private byte[] binary;

}
