/*
 * Setting observer whose onChanged may arrive on any thread. It hands
 * client.onAudioDeviceChanged(activity) to runOnUiThread, which runs it at once when already on
 * the UI thread.
 */
package com.seldezo.ui;

import settings.SettingObserver;

/**
 * Redirects change on low level to UI thread.
 */
public final class UiThreadCallback implements SettingObserver {
	public UiThreadCallback(DetailsView client, MainActivity activity) {
		this.client = client;
		this.activity = activity;
	}

	@Override
	public final void onChanged() {
		activity.runOnUiThread(() -> client.onAudioDeviceChanged(activity));
	}
	public final DetailsView client;
	public final MainActivity activity;
}
