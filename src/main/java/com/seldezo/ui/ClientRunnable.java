/*
 * Runnable that, when run, adds a wake lock with argument 1 to the client's talk state, but only
 * while the client is signed in.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

public final class ClientRunnable implements Runnable {
    public final ClientCore client;

    @Override
    public final void run() {
        ClientCore clientCore = this.client;
        if (clientCore.isSignedIn()) {
            clientCore.getTalkState().addWakeLock(1);
        }
    }

    public ClientRunnable(ClientCore clientCore) {
        this.client = clientCore;
    }
}
