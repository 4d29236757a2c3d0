/*
 * A session timer listener that carries a name and a value. Tick events are forwarded to
 * EventDispatcher, and when the timer fires the unmute-failure report is deferred through
 * runWhenReady.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

/**
 * Timer callback that reports an unmute failure on the client's thread.
 */
public final class DelayedCallback implements Session.Listener {
    public final ClientCore core;
    public final String name;
    public final String value;

    public DelayedCallback(ClientCore core, String name, String value) {
        this.core = core;
        this.name = name;
        this.value = value;
    }

    @Override
    public void onTimerTick(long id) {
        EventDispatcher.dispatch(this, id);
    }

    @Override
    public final void onTimerFired(long id) {
        ClientCore core = this.core;
        String name = this.name;
        String value = this.value;
        // The lambda captures the local copies of the fields.
        core.runWhenReady(() -> {
            core.reportUnmuteFailure(name, value);
        });
    }
}
