package com.seldezo.platform;

import android.bluetooth.BluetoothGatt;

import com.seldezo.core.bluetooth.AddressListener;

import java.util.Iterator;

/**
 * Reports the disconnected gatt's device address through onAddressSelected to every registered
 * listener. An empty collection means no calls.
 */
public final class DisconnectedNotifier implements Runnable {
    public final BluetoothButtonManager.GattCallback.DisconnectedGattOwner owner;
    public final BluetoothGatt gatt;

    @Override
    public final void run() {
        BluetoothButtonManager.GattCallback.DisconnectedGattOwner owner = this.owner;
        BluetoothGatt gatt = this.gatt;
        // The collection is iterated directly, so listeners must not be added or removed during
        // this loop.
        Iterator iterator = owner.callback.manager.callbacks.iterator();

        while(iterator.hasNext()) {
            ((AddressListener)iterator.next()).onAddressSelected(gatt.getDevice().getAddress());
        }

    }

    public DisconnectedNotifier(BluetoothButtonManager.GattCallback.DisconnectedGattOwner owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }
}
