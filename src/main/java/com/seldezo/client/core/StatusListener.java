package com.seldezo.client.core;

/**
 * Implementations receive argument-free readiness and reset notifications.
 */
public interface StatusListener {
	void onReady();
	void onReset();
}
