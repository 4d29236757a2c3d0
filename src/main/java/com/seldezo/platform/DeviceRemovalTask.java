package com.seldezo.platform;

import android.bluetooth.BluetoothDevice;

/**
 * Marks the device as removed in the host's manager, by its MAC address. device must be a
 * BluetoothDevice.
 */
public final class DeviceRemovalTask implements Runnable {

    // The receiver that scheduled this task
    public final BluetoothEventReceiver host;

    // The bluetooth device to remove
    public final Object device;

    @Override    // java.lang.Runnable
    public final void run(){
        final BluetoothEventReceiver host = this.host;
        host.manager.updateHeadsetState(false, ((BluetoothDevice) this.device).getAddress());
    }

    // Constructor

    public DeviceRemovalTask(final BluetoothEventReceiver host, final Object device){
        super();
        this.host = host;
        this.device = device;
    }
}
