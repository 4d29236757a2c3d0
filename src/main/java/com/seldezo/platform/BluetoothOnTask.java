/*
 * Runnable that logs Bluetooth coming on, disconnects any current headset through the receiver's
 * manager, then asks it to refresh headset state with false.
 */
package com.seldezo.platform;

import com.seldezo.client.core.LogKt;

public final class BluetoothOnTask implements Runnable {
    public BluetoothOnTask(BluetoothEventReceiver target) {
        this.target = target;
    }

    @Override
    public final void run() {
        BluetoothEventReceiver target = this.target;
        LogKt.logInfo("(AUDIO) Bluetooth on");
        target.manager.disconnectHeadset();
        target.manager.refreshHeadset(false);
    }

    public final BluetoothEventReceiver target;
}
