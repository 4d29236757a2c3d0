/*
 * Endpoint interface that queues ServerAddress entries, reads AudioFrame objects and writes byte
 * ranges; OutgoingMessage and VoiceSender send audio through write.
 */
package app.expiry;

import com.seldezo.core.ServerAddress;

public interface Peer {
	void close();

	int getCount();

	void flush();

	boolean isAvailable(int value);

	void enqueue(ServerAddress address);

	String getName();

	ServerAddress poll();

	ServerAddress peek();

	void setPaused(boolean paused);

	AudioFrame read();

	boolean write(byte[] data, int offset, int length);

	boolean isReady();
}
