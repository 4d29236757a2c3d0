/*
 * Runnable that, when run, sets the activity window's animations to the default animation style,
 * so the change can be posted to run later.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;

public final class WindowAnimationRunnable implements Runnable
{
	public WindowAnimationRunnable(SeldezoActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		this.activity.getWindow().setWindowAnimations(R.style.AnimationDefault);
	}
	
	public final SeldezoActivity activity;
}
