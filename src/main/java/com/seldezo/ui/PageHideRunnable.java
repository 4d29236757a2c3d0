package com.seldezo.ui;

/**
 * Finishes hiding a main screen page once its page switch animation has run.
 */
public final class PageHideRunnable implements Runnable {
	public final MainActivity activity;
	public final LoginPanel page;

	public PageHideRunnable(MainActivity activity, LoginPanel page) {
		this.activity = activity;
		this.page = page;
	}

	@Override
	public final void run() {
		if (activity.hasDialog()) {
			page.onHide();
		}
	}
}
