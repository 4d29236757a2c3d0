/*
 * Setting observer that, on every change, schedules `applyTextsFlag` on the client through
 * `runWhenReady` instead of calling it directly.
 */
package com.seldezo.client.core;

import settings.SettingObserver;

public final class DeferredStartTask implements SettingObserver {
    public final ClientCore client;

    @Override
    public final void onChanged() {
        ClientCore core = this.client;
        core.runWhenReady(() -> core.applyTextsFlag());
    }

    public DeferredStartTask(ClientCore client) {
        this.client = client;
    }
}
