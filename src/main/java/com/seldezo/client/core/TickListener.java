package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.ListenerDefaults;

public final class TickListener implements EventDispatcher.Listener {
    public final ClientCore client;

    public TickListener(ClientCore clientCore) {
        this.client = clientCore;
    }

    @Override
    public final void onTick(long id) {
        ClientCore clientCore = this.client;
        // Tick handling waits until the client is ready, and the tick value id is passed through
        // unchanged.
        clientCore.runWhenReady(() -> clientCore.handleTick(id));
    }

    @Override
    public void onCancel(long id) {
        ListenerDefaults.onCancel(this, id);
    }
}
