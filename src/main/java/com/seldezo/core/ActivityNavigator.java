package com.seldezo.core;

import android.content.Intent;

/**
 * Opens, raises and hides the app's screens.
 */
public interface ActivityNavigator {
	/**
	 * Sends the app to the background.
	 */
	void hideAll();

	/**
	 * Brings the main screen up, on its current contact; clearTop drops the screens above it.
	 */
	void openMainActivity(boolean talk, boolean clearTop);

	void bringToFront(boolean talk, boolean clearTop);

	void showTalkScreen(boolean talk, boolean clearTop);

	/**
	 * True when no screen of the app is visible.
	 */
	boolean isMinimized();

	/**
	 * True when the main screen is running.
	 */
	boolean isBaseActivityReady();

	/**
	 * Closes every screen and sends the app to the background.
	 */
	void exit();

	/**
	 * An intent that opens the main screen.
	 */
	Intent createIntent();

	/**
	 * An intent that views the support page.
	 */
	Intent supportIntent();
}
