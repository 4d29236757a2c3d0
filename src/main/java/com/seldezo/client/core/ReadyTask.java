/*
 * Observes settings and, on each change, asks the core to apply them once it is ready.
 */
package com.seldezo.client.core;

import settings.SettingObserver;

public final class ReadyTask implements SettingObserver {
    public final ClientCore core;

    public ReadyTask(ClientCore core) {
        this.core = core;
    }

    @Override
    public final void onChanged() {
        ClientCore core = this.core;
        core.runWhenReady(() -> core.applySettings());
    }
}
