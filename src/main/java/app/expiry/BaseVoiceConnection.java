/*
 * Shared send and receive state for voice connections, with timeouts detected only when a caller
 * polls. Subclasses such as TcpConnection set sendState or receiveState to 1 and record a start
 * time when an operation begins, then store the outcome; the query methods read these fields under
 * the object's lock. When a poll finds an operation still at 1 past its start plus timeout, it
 * records an error message and signals the callback gate. The timeout is in milliseconds, compared
 * against SystemClock.elapsedRealtime.
 */
package app.expiry;

import android.os.SystemClock;

import app.device.Clock;
import app.device.Gate;

public abstract class BaseVoiceConnection implements VoiceConnection {
	protected String errorMessage;
	protected Gate callback;
	/**
	 * States: -1 before any operation, 1 in progress, 0 success; TcpConnection stores 3 for a
	 * failure.
	 */
	protected int sendState = -1;
	protected int receiveState = -1;
	/**
	 * Set by TcpConnection while a send or receive runs; receive returns 2 instead of starting
	 * while it is set.
	 */
	protected boolean busy = false;
	protected long sendStart = 0L;
	protected long receiveStart = 0L;
	protected int timeout = RelayServer.getDefaultPort();

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setTimeout(int timeoutMillis) {
		this.timeout = timeoutMillis;
	}

	public boolean isSent() {
		return this.sendState == 0;
	}

	public boolean isSending() {
		boolean result;
		synchronized (this) {

			// With timeout 5000 and sendStart 10000, a poll at elapsed time 15001 sets the error
			// text, signals the callback and returns true; sendState stays 1, so later polls
			// repeat this.
			if (1 == this.sendState) {
				int v = Clock.NONE;
				if (SystemClock.elapsedRealtime() > this.sendStart + (long) this.timeout) {
					this.errorMessage = "timed out after " + this.timeout + " ms";
					this.reportTimeout();
					return true;
				}
			}

			// Outside a timeout, true only when the state is neither 0 nor 1, for example -1
			// before any send or 3 after a failed write.
			result = !(0 == this.sendState || 1 == this.sendState);
		}

		return result;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setCallback(Gate callback) {
		this.callback = callback;
	}

	public boolean isReceiving() {
		boolean result;
		synchronized (this) {

			// Same timeout rule as isSending, measured from receiveStart.
			if (1 == this.receiveState) {
				int v = Clock.NONE;
				if (SystemClock.elapsedRealtime() > this.receiveStart + (long) this.timeout) {
					this.errorMessage = "timed out after " + this.timeout + " ms";
					this.reportTimeout();
					return true;
				}
			}

			result = !(0 == this.receiveState || 1 == this.receiveState);
		}

		return result;
	}

	public boolean isReceived() {
		return this.receiveState == 0;
	}

	/**
	 * Calls signalAll on the callback gate when one is set, so threads waiting on it can observe
	 * the timeout; does nothing otherwise.
	 */
	protected void reportTimeout() {
		Gate callback = this.callback;
		if (callback != null) {
			callback.signalAll();
		}

	}
}
