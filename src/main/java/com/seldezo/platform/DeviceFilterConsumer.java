/*
 * ValueConsumer that takes a BluetoothDevice, wraps it as a hold-to-talk BluetoothSppButton and
 * asks the filter Transform about it; if the filter returns true, the manager selects the device
 * by its address.
 */
package com.seldezo.platform;

import android.bluetooth.BluetoothDevice;

import com.seldezo.client.core.Contact;
import com.seldezo.platform.buttons.BluetoothSppButton;

import app.device.Transform;
import app.session.ValueConsumer;

public final class DeviceFilterConsumer implements ValueConsumer {
    public final BluetoothSppButtonManager manager;
    public final Transform filter;

    @Override
    public final void accept(Object arg) {
        BluetoothSppButtonManager manager = this.manager;
        Transform filter = this.filter;
        BluetoothDevice device = (BluetoothDevice)arg;
        String deviceAddress = device.getAddress();
        String deviceName = device.getName();
        // Devices without an address or a name are skipped before the filter sees them.
        if(!StringUtils.isEmpty(deviceAddress) && !StringUtils.isEmpty(deviceName)) {
            // The filter must return a non-null Boolean, because the cast and the booleanValue
            // call depend on it.
            if(((Boolean)filter.apply(BluetoothSppButton.create(deviceAddress, deviceName, Contact.Mode.HOLD_TO_TALK, true))).booleanValue()) {
                manager.selectDevice(deviceAddress);
            }
        }

    }

    public DeviceFilterConsumer(BluetoothSppButtonManager manager, Transform filter) {
        this.manager = manager;
        this.filter = filter;
    }
}
