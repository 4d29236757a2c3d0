/*
 * Transform that, applied to a Transport.Listener, has the controller send it the stored state
 * through sendStateTo and returns null; any other argument fails the cast.
 */
package com.seldezo.platform;

import com.seldezo.core.bluetooth.Transport;

import app.device.Transform;

public final class ResultApplier implements Transform {
    public final BluetoothHeadsetController controller;
    public final Transport.State state;

    @Override
    public final Object apply(Object arg) {
        controller.sendStateTo(state, (Transport.Listener)arg);
        return null;
    }

    public ResultApplier(BluetoothHeadsetController controller, Transport.State state) {
        this.controller = controller;
        this.state = state;
    }
}
