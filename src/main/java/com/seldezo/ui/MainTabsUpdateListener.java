/*
 * Setting observer that, on any change, asks the contact list controller to refresh its recents.
 * It goes through the main activity's runOnUiThread, so the refresh always runs on the UI thread,
 * immediately if already there.
 */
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
        activity.runOnUiThread(() -> {
            ContactListController.requestRecentsRefresh(mainTabsPanel);
        });
    }

    public MainTabsUpdateListener(final ContactListController owner, final MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }
}
