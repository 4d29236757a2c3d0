package com.seldezo.client.core;

import app.expiry.RelayServer;

/**
 * Notifies the relay server of a pushed keep-alive.
 */
public final class ServiceStopTask implements Runnable {
	
	/**
	 * A single shared instance is enough because the task holds no state.
	 */
	public static final ServiceStopTask INSTANCE = new ServiceStopTask();
	
	private ServiceStopTask() {
	}

	@Override
	public void run() {
		RelayServer.getInstance().onPushedKeepAlive();
	}
}
