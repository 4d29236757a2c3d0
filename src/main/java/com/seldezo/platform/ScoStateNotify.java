package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.transport.Listener;
import com.seldezo.core.bluetooth.State;

/**
 * Per-listener callback: sends the captured state to one listener via sendStateUpdateTo and
 * returns null, since only the call's effect matters.
 */
public final class ScoStateNotify implements Transform {
    public final BluetoothAudioManager manager;
    public final State state;

    public ScoStateNotify(BluetoothAudioManager manager, State state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public final Object apply(Object listener) {
        this.manager.sendStateUpdateTo(this.state, ((Listener) listener));
        return null;
    }

}
