/*
 * Periodic listener that, on each tick, schedules a full refresh of the client once the client is
 * ready.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.ListenerDefaults;

public final class RefreshListener implements EventDispatcher.Listener {
    public final ClientCore client;

    public RefreshListener(ClientCore clientCore) {
        this.client = clientCore;
    }

    @Override
    public final void onTick(long id) {
        ClientCore clientCore = this.client;
        // The tick id is not used, and refreshAll runs only through runWhenReady.
        clientCore.runWhenReady(() -> ClientCore.refreshAll(clientCore));
    }

    @Override
    public void onCancel(long id) {
        ListenerDefaults.onCancel(this, id);
    }
}
