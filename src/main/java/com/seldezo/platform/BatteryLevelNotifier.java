package com.seldezo.platform;

import android.bluetooth.BluetoothGatt;

import com.seldezo.core.bluetooth.AddressListener;

import java.util.Iterator;

/**
 * Reports the gatt's device address, whose battery level changed, to every registered
 * AddressListener, in iteration order. An empty collection means no calls.
 */
public final class BatteryLevelNotifier implements Runnable {
    public final BluetoothButtonManager manager;
    public final BluetoothGatt gatt;

    @Override
    public final void run() {
        BluetoothGatt gatt = this.gatt;
        // The collection is iterated directly, so listeners must not be added or removed during
        // this loop.
        Iterator iterator = this.manager.callbacks.iterator();

        while(iterator.hasNext()) {
            ((AddressListener)iterator.next()).onAddressSelected(gatt.getDevice().getAddress());
        }

    }

    public BatteryLevelNotifier(BluetoothButtonManager manager, BluetoothGatt gatt) {
        this.manager = manager;
        this.gatt = gatt;
    }
}
