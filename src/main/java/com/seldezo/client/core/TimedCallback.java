/*
 * Session timer listener that forwards every tick to the client's `onTimer` with the stored name
 * and timer id. `onTimerDone` passes the timer id to `EventDispatcher.dispatch` with this
 * listener.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class TimedCallback implements Session.Listener {
    public final ClientCore client;
    public final String name;

    public TimedCallback(ClientCore client, String name) {
        this.client = client;
        this.name = name;
    }

    @Override
    public final void onTimerTick(long timerId) {
        client.onTimer(name, timerId);
    }

    @Override
    public void onTimerDone(long timerId) {
        EventDispatcher.dispatch(this, timerId);
    }
}
