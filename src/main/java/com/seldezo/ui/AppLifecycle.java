package com.seldezo.ui;

/**
 * The application's life: start-up finishes once (onInitialized), and an exit by the user marks
 * the app as exiting until the next start-up, so late results are dropped meanwhile.
 */
public final class AppLifecycle {
	private static final AppLifecycle instance = new AppLifecycle();

	private boolean exiting;

	public static AppLifecycle getInstance() {
		return instance;
	}

	/**
	 * Start-up has finished: the app is no longer exiting.
	 */
	public synchronized void onInitialized() {
		exiting = false;
	}

	/**
	 * The user has chosen to exit the app.
	 */
	public synchronized void onExit() {
		exiting = true;
	}

	public synchronized boolean isExiting() {
		return exiting;
	}
}
