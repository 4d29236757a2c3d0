/*
 * Runnable that closes an input stream and then a transport, swallowing any Throwable from each so
 * the transport is still closed when closing the stream fails.
 */
package app.expiry;

import java.io.InputStream;

public final class StreamCloser implements Runnable {
	public final InputStream stream;
	public final Transport transport;

	public final void run() {
		InputStream s = this.stream;
		Transport t = this.transport;

		try {
			s.close();
		} catch (Throwable ignored) {
		}

		try {
			t.close();
		} catch (Throwable ignored) {
		}

	}

	public StreamCloser(InputStream stream, Transport transport) {
		this.stream = stream;
		this.transport = transport;
	}
}
