/*
 * Reacts to each setting change by handing a stopVoiceSession call to the client's runWhenReady.
 */
package com.seldezo.client.core;

import settings.SettingObserver;

public final class ClientCallback implements SettingObserver {
    public final ClientCore client;

    public ClientCallback(ClientCore client) {
        this.client = client;
    }

    @Override
    public final void onChanged() {
        client.runWhenReady(new Runnable() {
            public void run() {
                client.stopVoiceSession();
            }
        });
    }

}
