package app.expiry;

/**
 * A received datagram: length bytes of data starting at offset.
 */
public class Notice {
	private final byte[] data;
	private final int offset;
	private final int length;

	public Notice(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getLength() {
		return this.length;
	}
}
