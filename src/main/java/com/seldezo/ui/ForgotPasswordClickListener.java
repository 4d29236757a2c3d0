package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seldezo.platform.AppGlobals;

/**
 * Opens the network's forgot-password page (the customization's forgot-password address) in the
 * browser.
 */
public final class ForgotPasswordClickListener implements View.OnClickListener {
	public final ChangePasswordActivity activity;

	public ForgotPasswordClickListener(ChangePasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		String url = AppGlobals.getClientListener().getDisplayName();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
