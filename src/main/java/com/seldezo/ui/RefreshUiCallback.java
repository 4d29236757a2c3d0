/*
 * Settings observer that rebuilds MainActivity's menu on each change. The rebuild is posted
 * through runOnUiThread, so the menu is touched on the UI thread whichever thread reports the
 * change.
 */
package com.seldezo.ui;

import settings.SettingObserver;

public final class RefreshUiCallback
implements SettingObserver {
    public final MainActivity activity;

    @Override
    public final void onChanged() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(mainActivity::updateMenu);
    }

    public RefreshUiCallback(MainActivity activity) {
        this.activity = activity;
    }
}
