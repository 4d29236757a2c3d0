/*
 * Setting observer that, on each change, posts a notification refresh for the captured service to
 * the UI runner instead of doing the refresh on the calling thread.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import settings.SettingObserver;

public final class ServiceStartedListener implements SettingObserver {
    public ServiceStartedListener(Svc service) {
        this.service = service;
    }

    @Override
    public final void onChanged() {
        Svc service = this.service;
        int state = Svc.state;
        AppGlobals.getUiRunner().submit(() -> Svc.refreshNotificationFor(service));
    }

    public final Svc service;
}
