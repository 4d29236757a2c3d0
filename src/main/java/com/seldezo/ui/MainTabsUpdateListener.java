package com.seldezo.ui;

import android.app.Activity;

import settings.SettingObserver;

public final class MainTabsUpdateListener implements SettingObserver {

    public final ContactListController owner;
    public final MainActivity activity;

    @Override
    public final void onChanged() {
        final ContactListController mainTabsPanel = this.owner;
        final Activity activity = this.activity;
        final ContactListController mainTabsPanel2 = mainTabsPanel;
        final Activity activity2 = activity;
        // runOnUiThread runs the reload at once on the UI thread and posts it otherwise, so the
        // observer may fire on any thread.
        activity2.runOnUiThread(() -> {
            ContactListController.requestRecentsRefresh(mainTabsPanel2);
        });
    }

    public MainTabsUpdateListener(final ContactListController owner, final MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }
}
