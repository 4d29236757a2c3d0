package com.seldezo.client.core;

/**
 * Tells the owner the sign-in went through: onCancel is the callback's "done, close the progress"
 * (CustomizationRequest logs its success there).
 */
public final class ConnectCallbackRunnable implements Runnable {
	private final ConnectCallback owner;

	public ConnectCallbackRunnable(ConnectCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.onCancel();
	}
}
