/*
 * Turns each click on the view it is attached to into a call to onUserAction on the client core it
 * was built with.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.ClientCore;

public final class ClientActionClickListener implements View.OnClickListener {

    public ClientActionClickListener(ClientCore client) {
        this.client = client;
    }

    public final ClientCore client;

    @Override
    public final void onClick(View v) {
        ClientCore client = this.client;
        client.onUserAction();
    }
}
