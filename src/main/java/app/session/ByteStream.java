/*
 * Declares a byte stream with open state, writing, skipping, length and availability checks,
 * rewinding, and reading into a caller's buffer.
 */
package app.session;

public interface ByteStream {
	boolean isOpen();

	void close();

	void flush();

	int writeBytes(byte[] data, int offset, int length);

	int writeAll(byte[] data);

	boolean skip(long count);

	int length();

	boolean isAvailable(int minimum);

	void rewind();

	int read(byte[] out, int offset, int count);
}
