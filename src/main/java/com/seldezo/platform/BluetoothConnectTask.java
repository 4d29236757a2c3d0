/*
 * Runnable that reports a headset as connected to the receiver's manager, passing the Bluetooth
 * address of the device given at construction, which must be a BluetoothDevice.
 */
package com.seldezo.platform;

import android.bluetooth.BluetoothDevice;

public final class BluetoothConnectTask implements Runnable {
    public BluetoothConnectTask(BluetoothEventReceiver target, Object device) {
        this.target = target;
        this.device = device;
    }

    @Override
    public final void run() {
        BluetoothEventReceiver target = this.target;
        Object device = this.device;
        target.manager.updateHeadsetState(true, ((BluetoothDevice) device).getAddress());
    }

    public final Object device;
    public final BluetoothEventReceiver target;
}
