package app.history;

import app.session.ObjectArrayList;

public class SendResult {

	private ObjectArrayList pixels;
	private int length;
	private boolean last;
	
	/*****
	 * Creates an instance of this object. The third argument is not used.
	 */
	public SendResult(ObjectArrayList displayBuffer, int messageId, int length, boolean last) {
		this.pixels = displayBuffer;
		// getLength returns the value passed as messageId.
		this.length = messageId;
		this.last = last;
	}

	public ObjectArrayList getSource() {
		return pixels;
	}

	public int getLength() {
		return length;
	}

	public boolean isLast() {
		return last;
	}
}
