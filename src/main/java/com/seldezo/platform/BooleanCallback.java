/*
 * Wraps a fixed boolean as a Transform: applying it to a Transport.Listener passes that value to
 * onEnabledChanged and returns null.
 */
package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport;

public final class BooleanCallback implements Transform {
    public final boolean enabled;

    @Override
    public final Object apply(Object value) {
        Transport.Listener listener = (Transport.Listener)value;
        boolean isEnabled = this.enabled;
        listener.onEnabledChanged(isEnabled);
        return null;
    }

    public BooleanCallback(boolean enabled) {
        this.enabled = enabled;
    }
}
