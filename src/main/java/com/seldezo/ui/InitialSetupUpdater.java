/*
 * Runnable that queues InitialSetupActivity.showDownloadError for the stored activity onto that
 * activity's UI thread.
 */
package com.seldezo.ui;

public final class InitialSetupUpdater implements Runnable {
	public InitialSetupUpdater(InitialSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.runOnUiThread(() -> InitialSetupActivity.showDownloadError(activity));
	}

	public final InitialSetupActivity activity;
}
