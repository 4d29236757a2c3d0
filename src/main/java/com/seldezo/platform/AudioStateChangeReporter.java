package com.seldezo.platform;

import com.seldezo.core.bluetooth.Transport;

/**
 * Reports a state change to the Transport.Listener passed to apply, using the manager's address
 * and current state plus the bound state. Always returns null.
 */
public final class AudioStateChangeReporter implements app.device.Transform {

    // The broadcast receiver delegate.
    public final HeadsetStateReceiver target;

    // The bound headset state value.
    public final Transport.State oldState;

    @Override    // app.device.Transform
    public final Object apply(final Object listener){
        final HeadsetStateReceiver target = this.target;
        final Transport.State oldState = this.oldState;
        ((Transport.Listener) listener).onStateChanged(target.manager.getDeviceAddress(), target.manager.state, oldState);
        return null;
    }

    // Constructor

    public AudioStateChangeReporter(final HeadsetStateReceiver target, final Transport.State oldState){
        super();
        this.target = target;
        this.oldState = oldState;
    }
}
