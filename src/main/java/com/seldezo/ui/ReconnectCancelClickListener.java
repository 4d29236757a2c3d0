/*
 * Cancel-button handler that stops whichever wait is active: a running sign-in is cancelled;
 * otherwise the reconnect timer is cancelled and logged.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

public final class ReconnectCancelClickListener implements View.OnClickListener {
    public final ClientCore client;

    @Override
    public final void onClick(View view) {
        ClientCore client = this.client;
        int defaultCode = MainActivity.defaultCode;
        // Only one of the two is cancelled per click, and sign-in takes precedence.
        if (client.isSigningIn()) {
            client.cancelSignIn();
        } else {
            AppGlobals.getCoreSettings().log("Canceling reconnect timer: user clicked the Cancel button");
            client.cancelReconnect();
        }
    }

    public ReconnectCancelClickListener(ClientCore client) {
        this.client = client;
    }
}
