package com.seldezo.client.core;

/**
 * The client's connection to its server: 0 is offline, 1 is connecting, 2 is connected. It also
 * holds whether UDP may be used and whether UDP or the relay was found blocked.
 */
public class ConnectionState {
	private int state;
	private Object context;
	private boolean udpEnabled = true;
	private boolean udpBlocked;
	private boolean relayBlocked;
	private Runnable listener;

	public synchronized int getStatus() {
		return state;
	}

	/** True while connected. */
	public synchronized boolean getState() {
		return state == 2;
	}

	public boolean getValue() {
		return getState();
	}

	public void setState(int value) {
		synchronized (this) {
			state = value;
		}
		notifyChanged();
	}

	public synchronized Object getContext() {
		return context;
	}

	public synchronized void setContext(Object value) {
		context = value;
	}

	public synchronized boolean isUdpEnabled() {
		return udpEnabled;
	}

	public synchronized void setUdpEnabled(boolean value) {
		udpEnabled = value;
	}

	public synchronized boolean isUdpBlocked() {
		return udpBlocked;
	}

	public synchronized void setUdpBlocked(boolean value) {
		udpBlocked = value;
	}

	public synchronized boolean isRelayBlocked() {
		return relayBlocked;
	}

	public synchronized void setRelayBlocked(boolean value) {
		relayBlocked = value;
	}

	public synchronized void setListener(Runnable value) {
		listener = value;
	}

	public void notifyChanged() {
		Runnable l;
		synchronized (this) {
			l = listener;
		}
		if (l != null) {
			l.run();
		}
	}
}
