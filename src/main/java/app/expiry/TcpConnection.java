/*
 * TCP voice connection that either opens its own TcpSocketTransport toward a ServerAddress or
 * adopts a transport supplied at construction. connect must attach a transport first, since send
 * and receive return 2 without one. send writes a whole array in one call, while receive feeds
 * bytes to a ProtocolParser until it reports completion, failure, a timeout or no data. Both
 * record progress in the inherited state fields and busy flag under the object's lock, doing the
 * I/O itself outside it, and disconnect closes only a transport this class created.
 */
package app.expiry;

import android.os.SystemClock;

import app.device.Clock;
import app.text.TextBuilders;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.TcpSocketTransport;

public class TcpConnection extends BaseVoiceConnection {
	private Transport transport;
	private ServerAddress remote;
	private byte[] readBuffer = new byte[1024];
	private boolean failed;
	private Transport presetTransport;

	public TcpConnection() {
	}

	public TcpConnection(Transport transport) {
		this.presetTransport = transport;
	}

	/**
	 * reset does nothing, and the three descriptive getters below return null.
	 */
	public void reset() {
	}

	public String getProtocol() {
		return null;
	}

	public String getRemoteAddress() {
		return null;
	}

	public String getStatusText() {
		return null;
	}

	public boolean isSecure() {
		return true;
	}

	/**
	 * Returns 0 on success, 2 with neither remote nor preset transport, 3 when a transport is
	 * already attached, and 4 when the offer fails.
	 */
	public int connect(ServerAddress remote) {
		if (remote == null && this.presetTransport == null) {
			return 2;
		} else {
			TcpSocketTransport proxy;
			synchronized (this) {

				if (this.transport != null) {
					return 3;
				}

				// A preset transport is adopted as is, without calling offer, and remote is left
				// unchanged.
				if (this.presetTransport != null) {
					this.transport = this.presetTransport;
					return 0;
				}

				// The transport is stored before offer runs outside the lock, so after a return of
				// 4 it stays attached and isConnected reports true until disconnect.
				proxy = new TcpSocketTransport();
				this.transport = proxy;
				this.remote = remote;
			}

			this.failed = false;
			if (!proxy.offer(remote)) {
				// failed takes the transport's isTlsError result and errorMessage its getHost
				// result; hasFailed exposes the flag.
				this.failed = proxy.isTlsError();
				this.errorMessage = proxy.getHost();
				return 4;
			} else {
				return 0;
			}
		}
	}

	public void disconnect() {
		Transport t;
		synchronized (this) {

			t = this.transport;
			// A preset transport belongs to whoever supplied it, so it is detached here but not
			// closed.
			if (t == this.presetTransport) {
				t = null;
			}

			this.transport = null;
			this.remote = null;
		}

		// Closing happens outside the lock so a slow close does not hold up other callers.
		if (t != null) {
			t.close();
		}

	}

	public boolean isConnected() {
		return this.transport != null;
	}

	public int send(byte[] data) {
		if (data != null && data.length >= 1) {
			Transport t;
			synchronized (this) {

				t = this.transport;
				if (t == null) {
					return 2;
				}

				this.sendState = 1;
				this.busy = true;
				int v = Clock.NONE;
				this.sendStart = SystemClock.elapsedRealtime();
			}

			// The write uses a fixed 30000 ms transport timeout, separate from the timeout field
			// that isSending checks.
			t.setTimeout(30000);
			boolean written = t.write(data, 0, data.length);
			synchronized (this) {

				this.busy = false;
				if (!written) {
					this.sendState = 3;
				} else {
					this.sendState = 0;
				}

				// 0 when the transport accepted the bytes, 3 otherwise.
				return this.sendState;
			}
		} else {
			return -1;
		}
	}

	public int receive(ProtocolParser parser) {
		if (parser == null) {
			return -1;
		} else {
			int state;
			int total;
			Transport t;
			synchronized (this) {

				t = this.transport;
				if (t == null || this.busy) {
					return 2;
				}

				this.receiveState = 1;
				this.busy = true;
				int v = Clock.NONE;
				this.receiveStart = SystemClock.elapsedRealtime();
				state = 1;
				total = 0;
			}

			while (state == 1) {
				// Zero means the parser needs nothing more, which ends the loop as success; a
				// negative count is a failure.
				int needed = parser.getBytesNeeded();
				if (needed != 0) {
					if (needed < 0) {
						state = 3;
						break;
					}

					// Reads at most 1024 bytes, the readBuffer size, with a 100 ms timeout per
					// call; a parser needing 3000 bytes takes at least three reads.
					int chunk = Math.min(needed, 1024);
					t.setTimeout(100);
					int read = t.read(this.readBuffer, 0, chunk);
					if (read >= 0) {
						if (read > 0) {
							parser.append2(this.readBuffer, 0, read);
							total += read;
						}

						if (parser.isComplete()) {
							state = 0;
							continue;
						}

						// Fails on a parser error or once elapsed time passes receiveStart plus
						// timeout without a complete message.
						if (parser.isFailed()
								|| SystemClock.elapsedRealtime() > this.receiveStart + (long) this.timeout && !parser.isComplete()) {
							state = 3;
							continue;
						}

						// Nothing available yet: leave the receive in progress
						if (read == 0) {
							break;
						}

						continue;
					}

					// End of stream before any byte fails; after some bytes it falls through and
					// is reported as success.
					if (total == 0) {
						state = 3;
						break;
					}
				}

				state = 0;
				break;
			}

			synchronized (this) {
				this.receiveState = state;
				this.busy = false;
			}

			// Results: 0 complete, 3 failed, 1 when a read returned nothing and the caller should
			// poll again, 2 when not started, -1 for a null parser; receiveState holds the same
			// value for 0, 1 and 3.
			return state;
		}
	}

	public String toString() {
		return TextBuilders.newBuilderWith("TCP connection to ").append(this.remote).toString();
	}

	/**
	 * Hands the transport to the caller without closing it; unlike disconnect it also releases a
	 * preset transport and keeps remote.
	 */
	public Transport detachTransport() {
		synchronized (this) {

			Transport t = this.transport;
			this.transport = null;
			return t;
		}
	}

	protected boolean hasFailed() {
		return this.failed;
	}
}
