package com.seldezo.platform;

import android.bluetooth.BluetoothGatt;

import com.seldezo.core.bluetooth.AddressListener;

import java.util.Iterator;

/**
 * Reports the connected gatt's device address to every registered AddressListener, in iteration
 * order. An empty collection means no calls.
 */
public final class ConnectedNotifier implements Runnable {
    public final BluetoothButtonManager.GattCallback.ConnectedGattOwner owner;
    public final BluetoothGatt gatt;

    @Override
    public final void run() {
        BluetoothButtonManager.GattCallback.ConnectedGattOwner owner = this.owner;
        BluetoothGatt gatt = this.gatt;
        // The collection is iterated directly, so listeners must not be added or removed during
        // this loop.
        Iterator iterator = owner.callback.manager.callbacks.iterator();

        while(iterator.hasNext()) {
            ((AddressListener)iterator.next()).onAddressSelected(gatt.getDevice().getAddress());
        }

    }

    public ConnectedNotifier(BluetoothButtonManager.GattCallback.ConnectedGattOwner owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }
}
