/*
 * Notice over a byte range that also records the ServerAddress it came from.
 */
package app.expiry;

import com.seldezo.core.ServerAddress;

public class AudioFrame extends Notice {
	private ServerAddress sender;

	public AudioFrame(byte[] data, int offset, int length, ServerAddress sender) {
		super(data, offset, length);
		this.sender = sender;
	}

	public ServerAddress getSender() {
		return this.sender;
	}
}
