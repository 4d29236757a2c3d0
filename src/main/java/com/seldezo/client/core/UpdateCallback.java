package com.seldezo.client.core;

import settings.SettingObserver;

public final class UpdateCallback implements SettingObserver {
    public UpdateCallback(ClientCore clientCore) {
        this.core = clientCore;
    }

    /**
     * Setting changes are deferred until the core is ready, since they can arrive before it is.
     */
    @Override
    public final void onChanged() {
        ClientCore core = this.core;
        core.runWhenReady(() -> core.onSettingChanged());
    }

    public final ClientCore core;
}
