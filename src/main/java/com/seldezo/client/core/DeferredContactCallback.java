/*
 * Timer listener that, when its timer fires, passes the stored name, entry and key to the client's
 * handleContactEntry. The call is scheduled through runWhenReady instead of being made directly.
 * The timer handle is not used.
 */
package com.seldezo.client.core;

import app.device.Transform;
import com.seldezo.core.Session;

public final class DeferredContactCallback implements Session.Listener {
    public DeferredContactCallback(ClientCore client, String name, Transform entry, String key) {
        this.client = client;
        this.name = name;
        this.entry = entry;
        this.key = key;
    }

    @Override
    public final void handleTimer(long handle) {
        ClientCore subClient = this.client;
        String subName = this.name;
        Transform subEntry = this.entry;
        String subKey = this.key;
        subClient.runWhenReady(() -> subClient.handleContactEntry(subName, subEntry, subKey));
    }

    public final ClientCore client;
    public final String name;
    public final Transform entry;
    public final String key;
}
