/*
 * Stateless runnable, shared as one INSTANCE behind a private constructor, that shows the
 * localized location-sent toast through Svc.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

public final class ToastLocationSentRunnable implements Runnable
{
	public static final ToastLocationSentRunnable INSTANCE = new ToastLocationSentRunnable();
	
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		Svc.showToast(AppGlobals.getNetworkFactory().getString("toast_location_sent"), null);
	}

	private ToastLocationSentRunnable()
	{
	}
}
