package com.seldezo.platform;

import android.bluetooth.BluetoothDevice;

import com.seldezo.client.core.Contact;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.pttbuttons.ButtonData;

import app.device.Transform;
import app.session.ValueConsumer;

/**
 * Offers each bonded SPP device found by a scan to the filter as a hold-to-talk button keyed by
 * its address; the filter decides whether it is added.
 */
public final class BondedButtonFilter implements ValueConsumer<BluetoothDevice> {
    public final Transform<ButtonData, Boolean> filter;

    public BondedButtonFilter(Transform<ButtonData, Boolean> filter) {
        this.filter = filter;
    }

    @Override
    public void accept(BluetoothDevice device) {
        String name = device.getName();
        if (name == null) {
            return;
        }
        filter.apply(BluetoothSppButton.create(device.getAddress(), name, Contact.Mode.HOLD_TO_TALK, true));
    }
}
