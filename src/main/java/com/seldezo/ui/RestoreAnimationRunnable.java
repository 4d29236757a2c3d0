package com.seldezo.ui;

import com.lanrinex.pocid.R;

/**
 * Puts the default window animations back on an activity that was started without animation.
 */
public final class RestoreAnimationRunnable implements Runnable {
	public final SeldezoActivity activity;

	public RestoreAnimationRunnable(SeldezoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		activity.getWindow().setWindowAnimations(R.style.AnimationDefault);
	}
}
