package com.rennotia.blueparrottsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This <code>ServiceListener</code> looks up the first connected headset device,
 * tries to connect to it and then closes the profile proxy.
 */
class LeProfileListener implements BluetoothProfile.ServiceListener {

    /**
     * The headset whose device and connection state this listener sets.
     */
    final BPHeadsetImpl headset;

    LeProfileListener(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    /**
     * The proxy is used only to list connected devices and is closed on every path before
     * returning.
     */
    @Override
    public void onServiceConnected(int profile, final BluetoothProfile proxy) {

        // Cleared first; if no device is found, it stays null rather than keeping an earlier one.
        headset.device = null;

        boolean any_device_connected = false;
        for(BluetoothDevice device : proxy.getConnectedDevices()) {
            // A non-HEADSET profile never selects a device, so it falls into the error 5 branch.
            if(profile == BluetoothProfile.HEADSET) {
                headset.setConnectionState(2);
                headset.device = device;
                any_device_connected = true;
                break;
            }
        }
        // Each branch below falls through to closeProfileProxy, so the proxy is released even when
        // nothing connects.
        if(!any_device_connected) {
            headset.setConnectedState(0);
            // Listeners run on the handler's thread, after the state has been set to 0.
            headset.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // No connected headset
                    for (HeadsetListener l : headset.listeners)
                        l.onErrorReceived(5);
                }
            });
        } else {

            // Check if new FW needed
            List<String> l = new ArrayList<>();
            // Exact, case-sensitive name match. A null name matches nothing, so connectIfAlreadyConnected is
            // tried.
            l.add("Vxi Redline");
            l.add("Redline");
            l.add("VXi B350-XT ver. 1.0");
            l.add("VXi B350-XT ver. X801p");
            l.add("VXi B350-XT ver. 2.0");
            l.add("VXi B350-XT ver. 2.1");
            l.add("VXi B350-XT ver. 2.2");
            l.add("B350v23");
            l.add("B350v24");
            l.add("B350v25");
            l.add("B350v26");
            l.add("B350v27");
            l.add("B350v28");
            l.add("B350v29");

            // State 2 was already set by the loop; this branch resets it to 0 before reporting
            // error 7.
            if(l.contains(headset.device.getName())) {
                Log.d(BPHeadsetImpl.TAG, "Headset needs new firmware");
                headset.setConnectedState(0);
                headset.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Headset needs new firmware
                        for (HeadsetListener l : headset.listeners)
                            l.onErrorReceived(7);
                    }
                });
            } else if(BPHeadsetImpl.connectIfAlreadyConnected(headset, headset.device)) {
                // Connect to headset
                headset.setConnectionState(3);
            } else {

                // On failure, state 4 is set before startBleScan is called; success sets
                // state 3 instead.
                headset.setConnectionState(4);

                BPHeadsetImpl.startBleScan(headset);
            }
        }

        // Close the profile proxy
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);

    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Sets the state to 0, then posts error 9 through the handler.
        headset.setConnectedState(0);
        headset.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Profile service disconnected
                for (HeadsetListener l : headset.listeners)
                    l.onErrorReceived(9);
            }
        });

    }

}
