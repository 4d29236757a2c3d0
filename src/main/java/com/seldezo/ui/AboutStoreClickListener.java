/*
 * On a click, passes the about activity and its own package name to
 * ListViews.openAppSettingsForPackage.
 */
package com.seldezo.ui;

import android.view.View;

public final class AboutStoreClickListener implements View.OnClickListener {
	public AboutStoreClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void onClick(View v) {
		ListViews.openAppSettingsForPackage(activity, activity.getPackageName());
	}

	public final AboutActivity activity;
}
