package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import settings.SettingObserver;

public final class ServiceStartedListener implements SettingObserver {
    public ServiceStartedListener(VoiceService service) {
        this.service = service;
    }

    @Override
    public final void onChanged() {
        VoiceService service = this.service;
        int state = VoiceService.state;
        // The notification refresh is posted through the UI runner instead of running inside the
        // observer callback.
        AppGlobals.getUiRunner().submit(() -> VoiceService.refreshNotificationFor(service));
    }

    public final VoiceService service;
}
