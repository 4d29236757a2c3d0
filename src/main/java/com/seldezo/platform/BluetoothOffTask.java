/*
 * Runnable that logs Bluetooth going off, disconnects the headset through the receiver's manager,
 * then notifies the manager that the connection is down.
 */
package com.seldezo.platform;

import com.seldezo.client.core.LogKt;

public final class BluetoothOffTask implements Runnable {
    public BluetoothOffTask(BluetoothEventReceiver target) {
        this.target = target;
    }

    @Override
    public final void run() {
        BluetoothEventReceiver target = this.target;
        LogKt.logInfo("(AUDIO) Bluetooth off");
        target.manager.disconnectHeadset();
        target.manager.notifyConnected(false);
    }

    public final BluetoothEventReceiver target;
}
