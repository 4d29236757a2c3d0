package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens the advanced settings from the about screen.
 */
public final class AdvancedSettingsClickListener implements View.OnClickListener {

	public final AboutActivity activity;

	public AdvancedSettingsClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.startActivity(new Intent(activity, AdvancedSettingsActivity.class));
	}
}
