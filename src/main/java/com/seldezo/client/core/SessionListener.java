package com.seldezo.client.core;

/**
 * Routes session state to the core. Any activity change shows the message error alert, and any
 * error code clears the listener.
 */
class SessionListener implements StateListener {
    final ClientCore core;

    SessionListener(ClientCore core) {
        this.core = core;
    }

    @Override
    public void onActiveChanged(final boolean active) {
        this.core.showMessageErrorAlert();
    }

    @Override
    public void onErrorCode(int i) {
        this.core.clearListener();
    }
}
