/*
 * Adapts state events into client calls: any error code clears the client's listener, and any
 * change of the active flag shows the message error alert.
 */
package com.seldezo.client.core;

class ClientNotifier implements StateListener {

    final ClientCore client;

    ClientNotifier(ClientCore client) {
        this.client = client;
    }

    @Override
    public void onErrorCode(int code) {
        // The code value is not examined, so every error code has the same effect.
        client.clearListener();
    }

    @Override
    public void onActiveChanged(boolean value) {
        // The new value is ignored, so the alert shows on both true and false.
        client.showMessageErrorAlert();
    }

}
