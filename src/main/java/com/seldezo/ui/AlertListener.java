package com.seldezo.ui;

/**
 * Told when an alert sound has finished playing.
 */
public interface AlertListener {
	void onAlertCompleted();
}
