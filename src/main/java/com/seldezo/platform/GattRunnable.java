package com.seldezo.platform;

/**
 * Work on a Bluetooth LE button posted to the buttons' handler. A failure is logged, so it can't
 * stop the handler's thread.
 */
abstract class GattRunnable implements Runnable {
	@Override
	public final void run() {
		try {
			execute();
		} catch (Throwable t) {
			App.getCoreSettings().logError("(BLE) Failed to handle a button event", t);
		}
	}

	public abstract void execute();
}
