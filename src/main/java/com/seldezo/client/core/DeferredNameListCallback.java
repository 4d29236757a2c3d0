/*
 * Timer listener that, when its timer fires, schedules the client's handleNameList through
 * runWhenReady. It passes the stored name and the same raw List reference it was given. The timer
 * handle is not used.
 */
package com.seldezo.client.core;

import com.seldezo.core.Session;

import java.util.List;

public final class DeferredNameListCallback implements Session.Listener {
    public DeferredNameListCallback(ClientCore client, String name, List names) {
        this.client = client;
        this.name = name;
        this.names = names;
    }

    @Override
    public final void handleTimer(long handle) {
        ClientCore subClient = this.client;
        String subName = this.name;
        List subNames = this.names;
        subClient.runWhenReady(() -> subClient.handleNameList(subName, subNames));
    }

    public final ClientCore client;
    public final String name;
    public final List names;
}
