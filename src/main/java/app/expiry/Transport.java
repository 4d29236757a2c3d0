/*
 * Byte-stream transport interface; TcpConnection sets its timeout before each write or read,
 * treats a false write as failure and a negative read as end of stream, and StreamCloser closes
 * it.
 */
package app.expiry;

import com.seldezo.core.ServerAddress;

import java.io.InputStream;

public interface Transport {
	InputStream getInputStream();

	boolean isOpen();

	int getTimeout();

	void setTimeout(int timeout);

	ServerAddress getMessage();

	boolean write(byte[] data, int offset, int length);

	void setBlocking(boolean blocking);

	boolean offer(ServerAddress address);

	boolean hasPendingData();

	void reset();

	void close();

	String getHost();

	void setHost(String host);

	int read(byte[] buffer, int offset, int length);

	@Override
	String toString();
}
