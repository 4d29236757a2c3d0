/*
 * Settings observer that, on every change, submits Svc.onConfigChanged for its service to the
 * app's UI runner rather than running it inline.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import settings.SettingObserver;

public final class SvcReadyListener implements SettingObserver {
    public final Svc svc;

    @Override
    public final void onChanged() {
        final Svc svc = this.svc;
        AppGlobals.getUiRunner().submit(() -> Svc.onConfigChanged(svc));
    }

    public SvcReadyListener(Svc svc) {
        super();
        this.svc = svc;
    }
}
