/*
 * Asks the core to notify a reset only when the history manager captured at creation is still the
 * active session, compared by identity. A task queued for an earlier session does nothing.
 */
package com.seldezo.client.core;

import app.history.HistoryManager;

public final class RefreshIfCurrentTask implements Runnable {

    public final ClientCore.ClientListener owner;
    public final HistoryManager expected;

    public RefreshIfCurrentTask(ClientCore.ClientListener owner, HistoryManager expected) {
        this.owner = owner;
        this.expected = expected;
    }

    @Override
    public final void run() {
        ClientCore.ClientListener owner = this.owner;
        if (expected == owner.core.activeSession) {
            owner.core.notifyReset();
        }
    }
}
