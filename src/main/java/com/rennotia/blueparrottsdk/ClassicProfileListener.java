/*
 * Takes the headset profile proxy and records the first connected device and the proxy on the
 * shared BPHeadsetImpl. Failure paths reset state with setConnectedState(0) and post
 * onErrorReceived to every listener through headset.mainHandler. They report 5 for no usable
 * device, 7 for a name on the firmware list and 9 when the service disconnects. On success it sets
 * state 8, registers the receiver, starts the classic timeout and only then sends the init vendor
 * command.
 */
package com.rennotia.blueparrottsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This <code>ServiceListener</code> receives the <code>BluetoothHeadset</code> proxy
 * and starts a classic connection to the first connected device.
 */
class ClassicProfileListener implements BluetoothProfile.ServiceListener {

    final BPHeadsetImpl headset;

    ClassicProfileListener(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        // Cleared first so a failed lookup leaves no stale proxy from an earlier connect.
        headset.headsetProxy = null;

        boolean any_device_connected = false;
        for(BluetoothDevice device : proxy.getConnectedDevices()) {
            // The profile test sits inside the loop, so for any profile other than HEADSET no
            // device is chosen and error 5 follows, just as for an empty device list.
            if(profile == BluetoothProfile.HEADSET) {
                headset.setConnectionState(2);
                headset.device = device;
                headset.headsetProxy = (BluetoothHeadset) proxy;
                any_device_connected = true;
                break;
            }
        }
        if(!any_device_connected) {
            headset.setConnectedState(0);
            // Posting moves listener callbacks onto the handler's thread instead of running them
            // inside this service callback.
            headset.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // No connected headset
                    for (HeadsetListener l : headset.listeners)
                        l.onErrorReceived(5);
                }
            });
            return;
        }

        // Check if new FW needed
        List<String> l = new ArrayList<>();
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

        // Exact, case-sensitive match on the device name; a null name matches nothing, so the
        // connect continues.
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
            return;
        }

        Log.d(BPHeadsetImpl.TAG, "About to connect using classic");
        // State 8 is set before registerBtReceiver and startClassicTimeout, so it is in place before the INIT
        // command goes out.
        headset.setConnectionState(8);
        BPHeadsetImpl.registerBtReceiver(headset);
        headset.startClassicTimeout();
        // sendVendorSpecificResultCode returns whether the command was handed off; the result is
        // only logged, and the timeout started above covers a missing reply.
        Log.d(BPHeadsetImpl.TAG, "VSP init Sent = " + headset.headsetProxy.sendVendorSpecificResultCode(
                headset.device, "+ANDROID",
                "BP,INIT"));
    }

    @Override
    public void onServiceDisconnected(int profile) {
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
