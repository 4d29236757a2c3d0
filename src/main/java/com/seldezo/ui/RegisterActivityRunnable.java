package com.seldezo.ui;

import com.seldezo.platform.App;

public final class RegisterActivityRunnable implements Runnable {
	@Override
	public final void run() {
		// Registers the activity with the lazy helper when run, so callers can post this step for
		// later.
		App.getLazyHelper().register(activity);
	}

	public RegisterActivityRunnable(SeldezoActivityBase activity) {
		this.activity = activity;
	}

	public final SeldezoActivityBase activity;
}
