package com.seldezo.ui;

import app.cache.RefCountedHandle;

/**
 * Runs when a toast's contact picture has arrived: the toast is asked to show again, now with the
 * picture, and the handle retained for the post is released.
 */
public final class ClosePendingRunnable implements Runnable {
	@Override
	public final void run() {
		if (task.retryListener != null) {
			task.retryListener.onRetry();
		}
		// The callback is released whether or not a retry listener is set, so each run releases it
		// exactly once.
		callback.release();
	}

	public ClosePendingRunnable(ContactIconLoader task, RefCountedHandle callback) {
		this.task = task;
		this.callback = callback;
	}

	public final ContactIconLoader task;
	public final RefCountedHandle callback;
}
