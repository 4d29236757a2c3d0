/*
 * Wraps a BluetoothHeadsetController as a Transform: applying it to a Transport.Listener has the
 * controller send its connected state there, then returns null.
 */
package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport;

public final class SessionCallback implements Transform {
    public final BluetoothHeadsetController target;

    public SessionCallback(BluetoothHeadsetController target) {
        this.target = target;
    }

    @Override
    public final Object apply(Object value) {
        this.target.sendConnectedStateTo((Transport.Listener) value);
        return null;
    }
}
