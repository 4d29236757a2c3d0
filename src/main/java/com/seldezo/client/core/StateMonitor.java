package com.seldezo.client.core;

/**
 * Watches the state of a connection that a message waits for.
 */
public final class StateMonitor {

	private StateMonitor() {
	}

	/** Told when the connection comes up (true) or goes down (false), and whether it failed. */
	public interface StateListener {
		void onStateChanged(boolean state, boolean errorState);
	}
}
