/*
 * Transform that binds a controller and a State. Applying it to each Transport Listener forwards
 * that fixed state through the controller's sendStateChangeTo, and it returns null.
 */
package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport.Listener;
import com.seldezo.core.bluetooth.Transport.State;

public final class ScoStateApply implements Transform {
    public final BluetoothHeadsetController manager;
    public final State state;

    public ScoStateApply(BluetoothHeadsetController manager, State state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public final Object apply(Object listener) {
        this.manager.sendStateChangeTo(this.state, ((Listener) listener));
        return null;
    }

}
