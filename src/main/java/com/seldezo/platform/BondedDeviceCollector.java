package com.seldezo.platform;

import com.seldezo.core.bluetooth.BondedDevice;

import app.session.ValueConsumer;

/**
 * Adds each bonded device to the caller's set as a name/address pair. The set is the caller's own
 * instance, so results appear there directly.
 */
public final class BondedDeviceCollector implements ValueConsumer {

    // The set of bonded devices. This set is mutated in place as devices are collected.
    public final java.util.Set devices;

    @Override    // app.session.ValueConsumer
    public final void accept(final Object arg) {
        // Record the device's name and address
        final Object device = arg;

        // The argument must be a BluetoothDevice, otherwise this throws ClassCastException.
        devices.add(new BondedDevice(
                ((android.bluetooth.BluetoothDevice) device).getName(),
                ((android.bluetooth.BluetoothDevice) device).getAddress()));
    }

    // Constructor
    public BondedDeviceCollector(final java.util.Set devices){
        super();
        this.devices = devices;
    }
}
