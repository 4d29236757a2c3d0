package app.history;

import app.session.ObjectList2;

public class SendResult {

	private ObjectList2 pixels;
	private int length;
	private boolean last;
	
	/*****
	 * Creates an instance of this object. The third argument is not used.
	 */
	public SendResult(ObjectList2 displayBuffer, int messageId, int length, boolean last) {
		this.pixels = displayBuffer;
		// getLength returns the value passed as messageId.
		this.length = messageId;
		this.last = last;
	}

	public ObjectList2 getSource() {
		return pixels;
	}

	public int getLength() {
		return length;
	}

	public boolean isLast() {
		return last;
	}
}
