package com.seldezo.ui;

import app.cache.RefCountedHandle;

public final class ClosePendingRunnable implements Runnable {
	@Override
	public final void run() {
		if (task.owner.pending != null) {
			task.owner.pending.close();
		}
		// The callback is released whether or not a pending item existed, so each run releases it
		// exactly once.
		callback.release();
	}

	public ClosePendingRunnable(ImageLoadHost.Listener task, RefCountedHandle callback) {
		this.task = task;
		this.callback = callback;
	}

	public final ImageLoadHost.Listener task;
	public final RefCountedHandle callback;
}
