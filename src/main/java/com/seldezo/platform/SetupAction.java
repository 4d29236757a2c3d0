package com.seldezo.platform;

import com.seldezo.core.bluetooth.Transport;

/**
 * Reports a state change to the Transport.Listener passed to apply, using the manager's address
 * and current state plus the bound state. Always returns null.
 */
public final class SetupAction implements app.device.Transform {

    // The broadcast receiver delegate.
    public final HeadsetStateReceiver target;

    // The bound headset state value.
    public final Transport.State listener;

    @Override    // app.device.Transform
    public final Object apply(final Object listener){
        final HeadsetStateReceiver target = this.target;
        final Transport.State listenerState = this.listener;
        ((Transport.Listener) listener).onStateChanged(target.manager.getDeviceAddress(), target.manager.state, listenerState);
        return null;
    }

    // Constructor

    public SetupAction(final HeadsetStateReceiver target, final Transport.State listener){
        super();
        this.target = target;
        this.listener = listener;
    }
}
