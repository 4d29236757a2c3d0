/*
 * Listens for Bluetooth bond-state broadcasts while the app is running and logs each change with
 * the device address and name. Once a device becomes bonded, its address goes to the registry from
 * AppGlobals.getPttButtons(), which registers it and then connects it.
 */
package com.seldezo.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.core.LogWriter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.text.TextBuilders;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        if (!AppGlobals.isRunning())
            return;
        // Получаем действие
        String action = intent.getAction();
        // The action is compared without regard to case, and any other broadcast is ignored.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
                return;


            // A missing state extra reads as BOND_NONE, so it is logged as "none" and never leads
            // to a connect.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            String sstate;
            boolean connected = false;
            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    sstate = "bonding";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    sstate = "bonded";
                    connected = true;
                    break;
                case BluetoothDevice.BOND_NONE:
                    sstate = "none";
                    break;
                default:
                    sstate = null;
                    break;
            }

            String address = device.getAddress();
            String name = device.getName();
            LogWriter log = AppGlobals.getLogger();
            // The logged line reads, for example, "(Bluetooth/BLE) Bond state changed: bonded "
            // followed by the address, or "unknown address" when it is empty, then a space and the
            // device name when one is known.
            TextBuilders.appendAndSendError(TextBuilders.concatThree("(Bluetooth/BLE) Bond state changed: ", sstate, " ").append(ImageUtils.isEmpty(address) ? "unknown address" : address),
                    ImageUtils.isEmpty(name) ? "" : TextBuilders.concatPair(" ", name), log);
            // Only a bonded state with a non-empty address reaches the registry, and the device is
            // registered before it is connected.
            if (connected && !ImageUtils.isEmpty(address)) {
                AppGlobals.getPttButtons().registerDevice(address);
                AppGlobals.getPttButtons().connectDevice(address);
            }
        }
    }
}
