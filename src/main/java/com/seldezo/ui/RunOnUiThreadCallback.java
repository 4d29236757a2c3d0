/*
 * Setting observer that, on any change, reloads the contact list's users badge on the main
 * activity's UI thread.
 */
package com.seldezo.ui;

import settings.SettingObserver;

public final class RunOnUiThreadCallback implements SettingObserver {
	public RunOnUiThreadCallback(ContactListController model, MainActivity activity) {
		this.model = model;
		this.activity = activity;
	}

	@Override
	public final void onChanged() {
		activity.runOnUiThread(model::reloadUsersBadge);
	}

	public final ContactListController model;
	public final MainActivity activity;
}
