/*
 * Shared runnable that calls startVox on the client core, and does nothing when App.getClient()
 * returns null; the private constructor leaves INSTANCE as the only instance.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.App;

public final class ClientStopRunnable implements Runnable {
    public static final ClientStopRunnable INSTANCE = new ClientStopRunnable();

    private ClientStopRunnable() {
    }

    @Override
    public final void run() {
        ClientCore core = App.getClient();
        if (core != null) {
            core.startVox();
        }
    }
}
