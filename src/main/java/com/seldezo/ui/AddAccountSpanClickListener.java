/*
 * Handles a tap on a clickable text span by starting the platform sign-in intent, tagged with the
 * add-account source, from the stored activity. The span id and the tapped view are not used.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.platform.PlatformService;
import com.seldezo.platform.SignInSource;

public final class AddAccountSpanClickListener implements Clickify.Span.OnSpanClickHandler {
	public AddAccountSpanClickListener(AddAccountActivity activity, PlatformService helper) {
		this.activity = activity;
		this.helper = helper;
	}

	@Override
	public final void onSpanClick(String id, View v) {
		activity.startActivity(helper.createIntent(SignInSource.FROM_ADD_ACCOUNT));
	}

	public final AddAccountActivity activity;
	public final PlatformService helper;
}
