package com.seldezo.ui;

import settings.SettingObserver;

/**
 * Re-evaluates the accounts panel's add button on the UI thread when the add-account setting
 * changes. Does nothing once the panel has been cleared.
 */
final class AddButtonVisibilityObserver implements SettingObserver {

	private final AccountsPanel panel;

	AddButtonVisibilityObserver(AccountsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChanged() {
		MainActivity activity = panel.activity;
		if (activity != null) {
			activity.runOnUiThread(() -> AccountsPanel.refreshButtons(panel));
		}
	}
}
