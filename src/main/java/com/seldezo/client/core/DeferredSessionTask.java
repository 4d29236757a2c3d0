/*
 * Session timer listener. On each tick it asks the client to run `reportMuteFailure` with the
 * stored session id, token and list once `runWhenReady` allows. `onTimerDone` hands the timer id
 * to `EventDispatcher.dispatch` together with this listener.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

import app.session.ObjectArrayList;

public final class DeferredSessionTask implements Session.Listener {
    public final ClientCore client;
    public final String sessionId;
    public final String token;
    public final ObjectArrayList callback;

    @Override
    public final void onTimerTick(long timerId) {
        ClientCore core = this.client;
        String id = this.sessionId;
        String tokenValue = this.token;
        ObjectArrayList list = this.callback;
        // The fields are copied into locals so the deferred lambda captures fixed values.
        core.runWhenReady(() -> core.reportMuteFailure(id, tokenValue, list));
    }

    public DeferredSessionTask(ClientCore client, String sessionId, String token, ObjectArrayList callback) {
        this.client = client;
        this.sessionId = sessionId;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void onTimerDone(long timerId) {
        EventDispatcher.dispatch(this, timerId);
    }
}
