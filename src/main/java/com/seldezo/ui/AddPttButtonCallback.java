/*
 * Hands a refresh of the held activity's Aina switch to the app's UI runner whenever the observed
 * setting changes, instead of doing the refresh inside the change callback.
 */
package com.seldezo.ui;

import com.seldezo.platform.App;

import settings.SettingObserver;

public final class AddPttButtonCallback implements SettingObserver {

    public final AddPttButtonActivity activity;

    public AddPttButtonCallback(AddPttButtonActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged() {
        AddPttButtonActivity activity = this.activity;
        App.getUiRunner().submit(() -> AddPttButtonActivity.refreshAinaSwitch(activity));
    }
}
