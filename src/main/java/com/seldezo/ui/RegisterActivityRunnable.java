package com.seldezo.ui;

import com.seldezo.platform.App;

public final class RegisterActivityRunnable implements Runnable {
	@Override
	public final void run() {
		// Tells the tracker that the activity's UI is gone when run, so callers can post this step
		// for later.
		App.getLazyHelper().onUiStopped(activity);
	}

	public RegisterActivityRunnable(SeldezoActivityBase activity) {
		this.activity = activity;
	}

	public final SeldezoActivityBase activity;
}
